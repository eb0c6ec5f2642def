/*
 * Public entry point that wraps the native library and runs registration, authentication and
 * deregistration requests with a fingerprint or another local check. SSInit must succeed first: it
 * stores the context and provider in static fields that later calls read, and it creates the
 * UAFClient. SSCheckDevice should run before a fingerprint flow, because it is the only place the
 * FingerprintManager is obtained. setFidoListener resolves the request, checks facet trust and
 * builds an AES cipher from a KeyStoreHelper key named after the auth type. It runs a scan through
 * FingerprintHandler when needed, then hands everything to UAFClient and reports to
 * SSFidoListener.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import com.teltevio.stonepass.libstonepass_sdk.ssInterface.UAFClient;
import com.teltevio.stonepass.libstonepass_sdk.utils.Utils;

import common.LogUtil;
import crypto.KeyDecoder;
import crypto.SignatureVerifier;
import db.UserDbHelper;

import java.security.KeyStore;
import java.security.Provider;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class SSUserManager {
    public static final String TAG = "SSUserManager";
    /**
     * Replaced with a new handler by each fingerprint flow; SSCancelFingerprint cancels whichever
     * one is current.
     */
    private FingerprintHandler mFingerprintHandler;
    private FingerprintManager mFingerprintManager;
    /**
     * Static, so it is shared by every instance; a later SSInit on any instance, successful or
     * not, changes it for all of them.
     */
    private static Context mContext;
    /**
     * Public and static, and replaced by each SSInit call.
     */
    public static NDKInterface ndkInterface;

    /**
     * Created only by a successful SSInit and stays null otherwise.
     */
    private UAFClient mUAFClient;

    private SSFidoListener listener;

    /**
     * Shared between flows: it is set from the cipher of a successful fingerprint result or by
     * initCrypto, and passed to UAFClient as is.
     */
    private Cipher mCipher;
    /**
     * Static, set by SSInit and passed to every KeyManager getKey call below.
     */
    private static Provider mProvider;

    /**
     * Reuses the key "teltevio_" + ref or creates it. isEnroll only affects a newly created key.
     * Returns null on any failure; when cipher init fails, createCipher has already deleted the
     * key, so the next call creates a new one.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private FingerprintManager.CryptoObject initFingerPrint(int mode, byte[] initVector, String ref, boolean isEnroll) {
        Cipher cipher;

        try {
            KeyStore keyStore = KeyStoreHelper.loadKeyStore(ref);

            if (keyStore == null) {
                keyStore = KeyStoreHelper.createKeyStore(mContext, isEnroll, ref);
            }

            if (keyStore == null) return null;

            cipher = KeyStoreHelper.createCipher(keyStore, mode, initVector, ref);

            if (cipher == null) return null;
        } catch (Exception ex) {
            Log.d(TAG, "[InitFP][etc] " + ex.getMessage());
            return null;
        }

        return new FingerprintManager.CryptoObject(cipher);
    }


    /**
     * Follows the same sequence as initFingerPrint, but a missing key is always created without
     * requiring user authentication and the bare Cipher is returned. The non-fingerprint path of
     * setFidoListener uses it.
     */
    private Cipher initCrypto(int mode, byte[] initVector, String ref) {
        Cipher cipher;

        try {
            KeyStore keyStore = KeyStoreHelper.loadKeyStore(ref);

            if (keyStore == null) {
                keyStore = KeyStoreHelper.createKeyStore(mContext, false, ref);
            }

            if (keyStore == null) return null;

            cipher = KeyStoreHelper.createCipher(keyStore, mode, initVector, ref);

            if (cipher == null) return null;
        } catch (Exception ex) {
            Log.d(TAG, "[InitFP][etc] " + ex.getMessage());
            return null;
        }

        return cipher;
    }

    /*

       	Key Manage

    */

    private String getOID(String oid) {
        return KeyManager.getOID(mContext, oid);
    }

    private String setOID(String oid, String flag) {
        return KeyManager.setOID(mContext, oid, flag);
    }

    private String getAlias(String type) {
        return KeyManager.getAlias(type);
    }

    private String setLog(String type, String msg) {
        return KeyManager.setLog(mContext, type, msg);
    }

    private String getBase64(String pub) {
        return KeyManager.convert(pub);
    }

    private String getSHA256(String pub) {
        return KeyManager.convert(pub);
    }

    private String getSignature(String cType, int alg) {
        return KeyManager.getSignature(cType, alg);
    }

    private String loadKey(String cType, int keyType) {
        return KeyManager.loadKey(cType, keyType);
    }

    private String updateKeyPair(String cType, int cKeyType) {

        // updateKeyPair and genKeyPair call the same KeyManager.keyPair and differ only in the
        // flag, false here and true in genKeyPair.
        return KeyManager.keyPair(cType, false, mContext, cKeyType);
    }

    private String genKeyPair(String cType, int cKeyType) {

        return KeyManager.keyPair(cType, true, mContext, cKeyType);
    }

    private String deleteKey(String cType) {
        // The outcome of KeyManager.deleteKey is not checked; the fixed text "delKey" is returned
        // either way.
        KeyManager.deleteKey(cType);

        return "delKey";
    }

    private String printLogFile(String log) {
        LogUtil.log("[Log]", log);
        return "success";
    }

    private String encryptWithKeystore(String data) {
        // KeyStoreManager.init runs before every encryption, while decryptWithKeystore calls
        // decrypt without it.
        KeyStoreManager.init(mContext);
        return KeyStoreManager.encrypt(mContext, data);
    }

    private String decryptWithKeystore(String data) {
        return KeyStoreManager.decrypt(mContext, data);
    }

    private String getKeyR03(String cType, String hHash, String rArr, String hUAFConec, String hUAFAuthenticatorAuthorizationInfo) {
        return KeyManager.getKeyR03(mProvider, cType, hHash, rArr, hUAFConec, hUAFAuthenticatorAuthorizationInfo);
    }

    private String getKeyR02(String cType, String rArr, String hUAFConec) {
        return KeyManager.getKeyR02(mProvider, cType, rArr, hUAFConec);
    }

    private String getKeyR01(String cType, String hUAFConec) {
        return KeyManager.getKeyR01(mProvider, cType, hUAFConec);
    }

    private String getKeyI02(String cType, String hHash, String uafId) {
        return KeyManager.getKeyI02(mProvider, cType, hHash, uafId);
    }

    private String getKeyI01(String cType, String uafId) {
        return KeyManager.getKeyI01(mProvider, cType, uafId);
    }

    private String SSMOTP(String username) {
        // Returns the four-letter text "null", not a null reference, when the native call throws;
        // SSSetMOTP and StonePASS do the same.
        String mOTP = "null";
        try {
            mOTP = ndkInterface.SSMOTP(mContext, username);
        } catch (Exception e) {
            Log.d(TAG, "[SSMOTP][e] " + e.getLocalizedMessage());
        }
        return mOTP;
    }

    private String SSSetMOTP(String seed) {
        String result = "null";
        try {
            result = ndkInterface.SSSetMOTP(mContext, seed);
        } catch (Exception e) {
            Log.d(TAG, "[SSSetMOTP][e] " + e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * data is Base64 text decrypted with cipher, which must already be in decrypt mode with the
     * stored IV. Any exception, including a null cipher, yields false.
     */
    private boolean verifyUid(String data, String signData, Cipher cipher) {
        boolean flag = false;
        try {
            byte[] decoded = Base64.decode(data, Base64.NO_WRAP);
            // A wrong key or IV normally fails the padding check here, which ends as false.
            byte[] decrypted = cipher.doFinal(decoded);
            String uid = new String(decrypted, "utf-8");
            // setFidoListener passes its cType argument as signData, decoded here before
            // verification against the uid.
            flag = SignatureVerifier.verify(KeyDecoder.decode(signData), uid);
        } catch (Exception e) {
            Log.d(TAG, "[verifyUid][e] " + e.getMessage());
        }

        return flag;
    }

    public String SSGetDUID() {
        // Unlike the string methods above, this returns a real null when the native call throws.
        String duid = null;
        try {
            duid = ndkInterface.SSGetDUID(mContext);
        } catch (Exception e) {
            Log.d(TAG, "[getDUID][e] " + e.getLocalizedMessage());
        }

        return duid;
    }

    public SSUserManager() {
    }

    public int SSInit(Context context, Provider provider, String appKey) {
        // A new NDKInterface is created on every call, so the first call loads the native library.
        ndkInterface = new NDKInterface();

        int result = ndkInterface.SSInit(context, appKey);

        // Only result 0 counts as success. Any other result clears both statics, which also
        // disables instances that had initialized earlier, and leaves mUAFClient as it was.
        if (result == 0) {
            mContext = context;

            mProvider = provider;

            mUAFClient = new UAFClient();
        } else {
            mContext = null;

            mProvider = null;
        }
        return result;
    }

    public String StonePASS(String data) {
        String strStonePASS = "null";

        try {
            strStonePASS = ndkInterface.StonePASS(mContext, data);
        } catch (Exception e) {
            Log.d(TAG, "[StonePASS][e] " + e.getLocalizedMessage());
        }
        return strStonePASS;
    }

    public String SSCheckUser(String user) {
        // An empty string, not null, comes back when the native call throws.
        String userName = "";

        try {
            userName = ndkInterface.SSCheckUser(mContext, user);
        } catch (Exception e) {
            Log.d(TAG, "[SSCheckUser][e] " + e.getLocalizedMessage());
        }
        return userName;
    }

    public boolean SSConfirmRegUser(String confirmUser) {
        boolean isConfirmUser = false;

        try {
            // A thrown exception reads as not confirmed.
            isConfirmUser = ndkInterface.SSConfirmUser(mContext, confirmUser, false);
        } catch (Exception e) {
            Log.d(TAG, "[SSConfirmUser][e] " + e.getLocalizedMessage());
        }
        return isConfirmUser;
    }

    public boolean SSConfirmDeregUser(String confirmUser) {
        boolean isConfirmUser = false;

        try {
            isConfirmUser = ndkInterface.SSConfirmUser(mContext, confirmUser, true);
        } catch (Exception e) {
            Log.d(TAG, "[SSConfirmUser][e] " + e.getLocalizedMessage());
        }
        return isConfirmUser;

    }

    /**
     * These three message builders have no try/catch, so native exceptions reach the caller, as
     * does a null ndkInterface before any SSInit.
     */
    public String FIDOMakeRegReqMessage(String userName, String appID) {
        return ndkInterface.SSFIDOMakeRegReqMessage(mContext, userName, appID);
    }

    public String FIDOMakeAuthReqMessage() {
        return ndkInterface.SSFIDOMakeAuthReqMessage(mContext);
    }

    public String FIDOMakeDeregReqMessage() {
        return ndkInterface.SSFIDOMakeDeregReqMessage(mContext);
    }

    /**
     * Returns the KeyStoreHelper.checkDevice codes and caches the manager used by the fingerprint
     * flow in setFidoListener. A null context before SSInit also ends as -4.
     */
    public int SSCheckDevice() {
        int status = 0;

        try {
            mFingerprintManager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);

            status = KeyStoreHelper.checkDevice(mContext, mFingerprintManager);
        } catch (Exception ex) {
            Log.d(TAG, "[SSCheckDevice][e] " + ex.getLocalizedMessage());
            status = -4;
        }

        return status;
    }

    /**
     * True when no lockout is recorded or at least 32 whole seconds have passed since it began.
     */
    public boolean SSCheckFingerprint() {
        return KeyStoreHelper.isAttemptExpired(mContext);
    }

    /**
     * Runs one request and reports its outcome only through mListener. Exceptions thrown before
     * the request is handed off end in the outer catch as 255 "null", but those raised later
     * inside the asynchronous callbacks are outside this try.
     */
    public void setFidoListener(final SSFidoListener mListener, final Activity activity,
                                String user, final String msg,
                                final String cType, final String authType, final boolean isEnroll) {
        try {
            // Kept so that SSCancelFingerprint can tell a flow has been started.
            listener = mListener;

            String targetUser = user;
            String targetMsg = msg;

            FingerprintManager.CryptoObject crypto;

            // ENCRYPT_MODE for registration, DECRYPT_MODE for authentication or deregistration
            int mode = Cipher.DECRYPT_MODE;
            String targetCType = cType;
            String targetAuthType = authType;
            byte[] initVector = null;

            if (activity == null) {
                mListener.authenticationFailed(255, "first param is null");
                return;
            }

            if (user == null) {
                // A null user falls back to the stored user that the native layer returns for
                // "USER".
                targetUser = ndkInterface.SSGetUser(mContext, "USER");

                if (targetUser == null) {
                    mListener.authenticationFailed(255, "third param is null");
                    return;
                }
            }

            if (msg == null) {
                mListener.authenticationFailed(255, "forth param is null");
                return;
            } else {
                // A wrapped response is unwrapped: statusCode must be 1200, and its uafRequest
                // string becomes the message, so {"statusCode":1200,"uafRequest":"[...]"} gives
                // "[...]". A message that contains "uafRequest" but is not JSON throws and ends as
                // 255 "null".
                if (msg.contains("uafRequest")) {
                    JSONObject json = new JSONObject(msg);

                    int statusCode = json.getInt("statusCode");

                    if (statusCode != 1200) {
                        mListener.authenticationFailed(255, "forth param is null");
                        return;
                    }

                    targetMsg = json.getString("uafRequest");
                }
            }

            // Both types default to "FINGERPRINT", so a null authType takes the fingerprint path.
            if (cType == null) {
                targetCType = "FINGERPRINT";
            }

            if (authType == null) {
                targetAuthType = "FINGERPRINT";
            }

            boolean isTrustFacet = false;

            // A message equal to the auth type, such as "FINGERPRINT", asks for a local check only
            // and skips the facet test. Otherwise the appID in the first element's header must be
            // trusted for this app's facet id. Any parse error leaves isTrustFacet false, which is
            // reported as 7.
            if (targetMsg.equalsIgnoreCase(targetAuthType)) {
                isTrustFacet = true;
            } else {
                try {
                    JSONArray array = new JSONArray(targetMsg);
                    JSONObject jsonParse = array.getJSONObject(0);
                    JSONObject header = jsonParse.getJSONObject("header");
                    final String appId = header.getString("appID");

                    String facetId = Utils.getFacetId(mContext);

                    isTrustFacet = ndkInterface.SSTrustFacetID(mContext, facetId, appId);
                } catch (Exception e) {
                }
            }

            if (!isTrustFacet) {
                mListener.authenticationFailed(7, "facet error");
                return;
            }
            /**
             *  Reg auth Dereg
             */
            if (targetMsg.contains("\"Reg\"")) {
                // Only the quoted token "Reg" switches to encryption. A quoted "Dereg" does not
                // match because its quote sits before the D, so deregistration and authentication
                // stay in decrypt mode.
                mode = Cipher.ENCRYPT_MODE;
            }

            if (targetAuthType.equalsIgnoreCase("FINGERPRINT")) {
                if (mode == Cipher.DECRYPT_MODE) {
                    // Decryption needs the IV saved at registration; it is read for this user and
                    // the fingerprint tag, then Base64-decoded.
                    UserDbHelper uDb = UserDbHelper.getInstance(mContext);
                    SQLiteDatabase db = uDb.getReadableDatabase();

                    String key = "0042#0201";                                    // AuthType Value
                    String enc_iv = uDb.getIv(db, targetUser, key);
                    initVector = Base64.decode(enc_iv, Base64.NO_WRAP);
                }

                // The key alias follows targetAuthType exactly as given, so "fingerprint" and
                // "FINGERPRINT" use different keys even though both pass the case-insensitive test
                // above.
                crypto = initFingerPrint(mode, initVector, targetAuthType, isEnroll);


                // Outside registration, a null CryptoObject means the key is missing or was
                // deleted after a failed init, for example after a new enrollment, and is reported
                // as 200.
                if (!targetMsg.contains("\"Reg\"")) {
                    if (crypto == null) {
                        listener.authenticationFailed(200, "FINGER CAHNGED");
                        return;
                    }
                }

                mFingerprintHandler = new FingerprintHandler();

                // copies of the resolved values for the callback
                final String callbackUser = targetUser;
                final String callbackMsg = targetMsg;
                final String callbackCType = targetCType;
                final String callbackAuthType = targetAuthType;

                FingerprintHandler.Callback callback = new FingerprintHandler.Callback() {
                    @Override
                    public void onSucceeded(FingerprintManager.AuthenticationResult result) {
                        // Checks the original msg argument: "FINGERPRINT" in any case reports the
                        // local-check success without calling UAFClient.
                        if(msg.equalsIgnoreCase("FINGERPRINT")) {
                            mListener.authenticationSucceeded("{\"statusCode\":99}");
                        } else if(msg.equalsIgnoreCase("[{\"challenge\":\"\"}]")) {
                            mListener.authenticationFailed(6, "message error");
                        } else {
                            FingerprintManager.CryptoObject cryptoObject = result.getCryptoObject();

                            if(cryptoObject != null) {
                                try {
                                    // The cipher unlocked by the scan replaces mCipher, so
                                    // UAFClient works with the authenticated key.
                                    mCipher = result.getCryptoObject().getCipher();
                                } catch(Exception e) {
                                    Log.d(TAG, "[setFidoListener][Crypto] " + e.getMessage());
                                }
                            }

                            mUAFClient.authenticate(new UAFClient.FidoEventListener() {
                                @Override
                                public void onReceivedEvent(Activity activity, String msg) {
                                    // Responses carrying statusCode are mapped: 0 is success, 1
                                    // and 2 become 255 in both the id and the JSON text, and other
                                    // codes fail as they are. For example, {"statusCode":2}
                                    // reaches authenticationFailed(255, "{"statusCode":255}").
                                    // Unparseable text fails with 255, and text without statusCode
                                    // counts as success.
                                    if(msg.contains("statusCode")) {
                                        int statusCode = 255;

                                        try {
                                            JSONObject json = new JSONObject(msg);

                                            statusCode = json.getInt("statusCode");

                                            if (statusCode != 0) {
                                                if (statusCode == 1 || statusCode == 2) {
                                                    statusCode = 255;

                                                    json.put("statusCode", statusCode);

                                                    msg = json.toString();
                                                }

                                                mListener.authenticationFailed(statusCode, msg);
                                            } else {
                                                mListener.authenticationSucceeded(msg);
                                            }
                                        } catch(JSONException e) {
                                            mListener.authenticationFailed(statusCode, msg);
                                        }
                                    } else {
                                        mListener.authenticationSucceeded(msg);
                                    }
                                }
                            }, mContext, mCipher, activity, callbackUser, callbackMsg, callbackCType, callbackAuthType);
                        }
                    }

                    @Override
                    public void authenticationFailed(int errMsgId, String errorMsg) {
                        // Errors, help messages and unrecognized fingers all arrive here with the
                        // ids FingerprintHandler mapped.
                        mListener.authenticationFailed(errMsgId, errorMsg);
                    }
                };

                // Must come before authenticate, which reads the context for its permission check.
                mFingerprintHandler.setCallback(callback, mContext);

                // Deregistration skips the scan and goes straight to UAFClient with the current
                // mCipher; every event from it is reported as success, without status mapping.
                if (targetMsg.contains("\"Dereg\"")) {
                    mUAFClient.authenticate(new UAFClient.FidoEventListener() {
                        @Override
                        public void onReceivedEvent(Activity activity, String msg) {
                            mListener.authenticationSucceeded(msg);
                        }
                    }, mContext, mCipher, activity, targetUser, targetMsg, targetCType, targetAuthType);
                } else {
                    // Starts an asynchronous scan with the manager cached by SSCheckDevice, and
                    // the outcome arrives later through callback. Without a prior SSCheckDevice
                    // the manager is null, and once permission is granted the call throws into the
                    // outer catch.
                    mFingerprintHandler.authenticate(mFingerprintManager, crypto);
                }
                // Returning here keeps the fingerprint flow out of the code for the other auth
                // types below.
                return;
            }

            String auth_tag = "";
            String enc_uid = "";

            // The other types are matched case-insensitively to their record tags; anything else
            // leaves auth_tag empty.
            if (targetAuthType.equalsIgnoreCase("FACE")) {
                auth_tag = "0042#0202";                // AuthType Value
            } else if (targetAuthType.equalsIgnoreCase("PATTERN")) {
                auth_tag = "0042#0203";                // AuthType Value
            } else if (targetAuthType.equalsIgnoreCase("PINCODE")) {
                auth_tag = "0042#0204";                // AuthType Value
            }

            if (auth_tag.length() == 0) {
                // 알수없는 타입에 대한 결과
                mListener.authenticationFailed(5, "not support");
                return;
            }

            // Decrypt mode loads both the saved IV and the encrypted uid for this tag. In encrypt
            // mode enc_uid stays empty and the IV stays null, so the cipher chooses one.
            if (mode == Cipher.DECRYPT_MODE) {
                UserDbHelper uDb = UserDbHelper.getInstance(mContext);
                SQLiteDatabase db = uDb.getReadableDatabase();
                String enc_iv = uDb.getIv(db, targetUser, auth_tag);
                enc_uid = uDb.getUid(db, targetUser, auth_tag);
                initVector = Base64.decode(enc_iv, Base64.NO_WRAP);
            }

            // Here the key is created without user authentication; a failure leaves mCipher null
            // and the flow continues with it.
            mCipher = initCrypto(mode, initVector, targetAuthType);

            // Again compares the original msg. A local check decrypts the stored uid and verifies
            // it with targetCType as the signature data, reporting 99 on success and failure id
            // 100 otherwise.
            if (msg.equalsIgnoreCase(targetAuthType)) {
                if (verifyUid(enc_uid, targetCType, mCipher)) {
                    mListener.authenticationSucceeded("{\"statusCode\":99}");
                    return;
                } else {
                    mListener.authenticationFailed(100, "{\"statusCode\":100}");
                    return;
                }
            }

            // Every other request goes to UAFClient with the cipher prepared above, and its events
            // get the same status mapping as in the fingerprint path.
            mUAFClient.authenticate(
                    new UAFClient.FidoEventListener() {
                        @Override
                        public void onReceivedEvent(Activity activity, String msg) {
                            {
                                if(msg.contains("statusCode")) {
                                    int statusCode = 255;

                                    try {
                                        JSONObject json = new JSONObject(msg);

                                        statusCode = json.getInt("statusCode");

                                        if (statusCode != 0) {
                                            if (statusCode == 1 || statusCode == 2) {
                                                statusCode = 255;

                                                json.put("statusCode", statusCode);

                                                msg = json.toString();
                                            }

                                            mListener.authenticationFailed(statusCode, msg);
                                        } else {
                                            mListener.authenticationSucceeded(msg);
                                        }
                                    } catch(JSONException e) {
                                        mListener.authenticationFailed(statusCode, msg);
                                    }
                                } else {
                                    mListener.authenticationSucceeded(msg);
                                }
                            }
                        }
                    },
                    mContext, mCipher, activity, targetUser, targetMsg, targetCType, targetAuthType
            );
        } catch (Exception e) {
            mListener.authenticationFailed(255, "null");
        }
    }

    /**
     * Failure ids raised directly in this class are 5, 6, 7, 100, 200 and 255, plus
     * FingerprintHandler ids and UAFClient status codes. Success text is {"statusCode":99} for a
     * local check, or otherwise the UAFClient message.
     */
    @Keep
    public interface SSFidoListener {
        void authenticationFailed(int msgId, String errMsg);

        void authenticationSucceeded(String successMessage);
    }

    /**
     * True once a listener is set and a fingerprint flow has created a handler, even if its scan
     * already finished. The cancel does nothing when that handler never started a scan.
     */
    public boolean SSCancelFingerprint() {
        if ((listener != null) && (mFingerprintHandler != null)) {
            KeyStoreHelper.cancelFingerprint(mFingerprintHandler);

            return true;

        } else {
            return false;
        }
    }
}
