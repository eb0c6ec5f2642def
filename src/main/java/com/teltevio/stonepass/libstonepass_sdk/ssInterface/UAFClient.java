/*
 * Parses the first request of a UAF message, acts on header.op, and calls the listener once at the
 * end with a JSON object whose statusCode is added last. Data is kept per user and per authType
 * key in UserDbHelper. Reg stores the encrypted uid and makes a fresh key pair, Auth reads the uid
 * back, checks the credential and signs, and Dereg removes both the pair and the row. The cipher
 * is used as given, so the caller must set it up for encryption for Reg, and for decryption with
 * the stored iv for Auth.
 */
package com.teltevio.stonepass.libstonepass_sdk.ssInterface;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.teltevio.stonepass.libstonepass_sdk.KeyManager;
import com.teltevio.stonepass.libstonepass_sdk.utils.Utils;

import crypto.KeyDecoder;
import crypto.SignatureVerifier;
import db.UserDbHelper;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one UAF request (header.op Reg, Auth or Dereg) and answers once through the listener with
 * JSON holding statusCode: 0 ok, 6 bad message, 100 the stored uid does not verify, 255 any
 * other failure.
 */
public class UAFClient {
    private static final String TAG = "UAFClient";

    public interface FidoEventListener {
        void onReceivedEvent(Activity activity, String msg);
    }

    /**
     * Maps authType to the database key, ignoring case. Any type not listed, PINCODE included,
     * shares "0042#0204". A null authType throws on toUpperCase, inside the try, and ends as 255.
     */
    private static String authKey(String authType) {
        switch (authType.toUpperCase()) {
            case "FINGERPRINT":
                return "0042#0201";
            case "FACE":
                return "0042#0202";
            case "PATTERN":
                return "0042#0203";
            default:
                return "0042#0204";
        }
    }

    /**
     * Reg keeps the uid, encrypted with cipher, and makes authType's key pair; Auth decrypts the
     * uid with cipher and checks it against cType; Dereg deletes both. cType is the Base64
     * credential whose uid is kept.
     */
    public void authenticate(FidoEventListener listener, Context context, Cipher cipher, Activity activity,
                             String user, String msg, String cType, String authType) {
        JSONObject response = new JSONObject();

        int statusCode = 0;

        try {
            // msg must be a JSON array and only its first request is read; text that is not an
            // array throws JSONException and gives 6.
            JSONObject request = new JSONArray(msg).getJSONObject(0);
            JSONObject header = request.getJSONObject("header");
            String op = header.getString("op");

            UserDbHelper uDb = UserDbHelper.getInstance(context);
            // UserDbHelper is a process-wide singleton, so every call shares one database.
            SQLiteDatabase db = uDb.getWritableDatabase();
            String key = authKey(authType);

            JSONObject assertion = new JSONObject();

            if (op.equals("Reg")) {
                // The credential is Base64-decoded and only its SHA-256 uid is kept, encrypted;
                // e.g. the PIN "1234" sent as "MTIzNA==" has the four bytes of 1234 hashed.
                String uid = SignatureVerifier.uid(KeyDecoder.decode(cType));
                byte[] encUid = cipher.doFinal(uid.getBytes(StandardCharsets.UTF_8));

                // The iv is read after doFinal and stored beside the ciphertext. putUser replaces
                // any earlier row for the same user and key, so registering again overwrites it.
                uDb.putUser(db, user, key, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP), Base64.encodeToString(encUid, Base64.NO_WRAP));

                // isNew true makes a new pair under authType, so a keyID from an earlier
                // registration no longer matches.
                String publicKey = KeyManager.keyPair(authType, true, context, 1);
                String fcParams = fcParams(context, header, request);

                // keyID is the Base64 SHA-256 of the Base64 public key text. Auth computes it
                // again from loadKey in the same way, so the two match while the pair is kept.
                assertion.put("keyID", KeyManager.convert(publicKey));
                assertion.put("publicKey", publicKey);
                assertion.put("signature", KeyManager.getKeyR01(null, authType, fcParams));

                response.put("uafResponse", uafResponse(header, fcParams, assertion));
            } else if (op.equals("Auth")) {
                // With no row, because the user never registered or has deregistered, getUid gives
                // null; FidoTest expects 255 in that case.
                byte[] encUid = Base64.decode(uDb.getUid(db, user, key), Base64.NO_WRAP);
                String uid = new String(cipher.doFinal(encUid), StandardCharsets.UTF_8);

                // The uid is computed again from the credential sent now and compared with the
                // decrypted one. A different PIN gives 100 and no uafResponse.
                if (!SignatureVerifier.verify(KeyDecoder.decode(cType), uid)) {
                    statusCode = 100;
                } else {
                    String fcParams = fcParams(context, header, request);
                    String keyID = KeyManager.convert(KeyManager.loadKey(authType, 1));

                    assertion.put("keyID", keyID);
                    // Signs fcParams and then keyID, the order a verifier must repeat.
                    assertion.put("signature", KeyManager.getKeyI02(null, authType, fcParams, keyID));

                    response.put("uafResponse", uafResponse(header, fcParams, assertion));
                }
            } else if (op.equals("Dereg")) {
                // Dereg deletes the pair by authType and the row by user; it reads no credential
                // and returns no uafResponse.
                KeyManager.deleteKey(authType);

                uDb.deleteUser(db, user, key);
            } else {
                // An unknown op gets 6, the same code as JSON that cannot be parsed.
                statusCode = 6;
            }
        } catch (JSONException e) {
            Log.d(TAG, "[authenticate][e] " + e.getMessage());
            statusCode = 6;
        } catch (Exception e) {
            Log.d(TAG, "[authenticate][e] " + e.getMessage());
            statusCode = 255;
        }

        // statusCode is added after every path, failures included, so the single answer always
        // carries it.
        try {
            response.put("statusCode", statusCode);
        } catch (JSONException e) {
            Log.d(TAG, "[authenticate][e] " + e.getMessage());
        }

        listener.onReceivedEvent(activity, response.toString());
    }

    /**
     * Base64url of the final challenge: appID, challenge and this app's facet ID.
     */
    private static String fcParams(Context context, JSONObject header, JSONObject request) throws Exception {
        // The signature covers the exact Base64url text produced here, so a verifier must use
        // fcParams as sent and not rebuild it from its fields.
        JSONObject fc = new JSONObject();

        fc.put("appID", header.optString("appID"));
        fc.put("challenge", request.getString("challenge"));
        // facetID is taken from this app's own signature, not from the request.
        fc.put("facetID", Utils.getFacetId(context));

        // The text is URL-safe, unwrapped and unpadded; FidoTest decodes it with URL_SAFE.
        return Base64.encodeToString(fc.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String uafResponse(JSONObject header, String fcParams, JSONObject assertion) throws JSONException {
        JSONObject response = new JSONObject();

        response.put("header", header);
        response.put("fcParams", fcParams);
        response.put("assertions", new JSONArray().put(assertion));

        // The response goes in a one-element array, the same shape as the incoming message.
        return new JSONArray().put(response).toString();
    }
}
