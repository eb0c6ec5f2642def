/*
 * Keeps the app key, device id, user and OTP seed in the stonepass_native preferences, so state
 * lasts across calls within one Robolectric app. Request messages are JSON objects of op,
 * username, appID, appKey and duid. StonePASS and the OTP both hash with keys read from those
 * preferences, so SSInit and SSSetMOTP must have run first.
 */
package standin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.teltevio.stonepass.libstonepass_sdk.NDKInterface;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the vendor's native library stonepass_android, which is not to be had: a
 * Robolectric shadow of NDKInterface (named in robolectric.properties), so Robolectric skips its
 * System.loadLibrary and routes each native method here. Plain answers computed from the input
 * and the state kept in its own preferences file.
 */
@Implements(value = NDKInterface.class, isInAndroidSdk = false)
public class ShadowNDKInterface {
    private static final String PREFS_NAME = "stonepass_native";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static byte[] hmac(String algorithm, byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance(algorithm);

        mac.init(new SecretKeySpec(key, algorithm));

        return mac.doFinal(data);
    }

    /**
     * 0 keeps a non-empty app key, -1 refuses an empty one.
     */
    @Implementation
    protected int SSInit(Context context, String key) {
        if (key == null || key.isEmpty()) {
            return -1;
        }

        prefs(context).edit().putString("APP_KEY", key).apply();

        return 0;
    }

    /**
     * A random id, made once per install.
     */
    @Implementation
    protected String SSGetDUID(Context context) {
        String duid = prefs(context).getString("DUID", null);

        if (duid == null) {
            duid = UUID.randomUUID().toString();

            prefs(context).edit().putString("DUID", duid).apply();
        }

        return duid;
    }

    @Implementation
    protected String SSGetUser(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    @Implementation
    protected String SSCheckUser(Context context, String key) {
        return key.equals(SSGetUser(context, "USER")) ? key : "";
    }

    /**
     * flag false keeps user as "USER"; true forgets it when it is the kept one.
     */
    @Implementation
    protected boolean SSConfirmUser(Context context, String user, boolean flag) {
        if (user == null || user.isEmpty()) {
            return false;
        }

        if (!flag) {
            prefs(context).edit().putString("USER", user).apply();

            return true;
        }

        if (!user.equals(SSGetUser(context, "USER"))) {
            return false;
        }

        prefs(context).edit().remove("USER").apply();

        return true;
    }

    private String request(Context context, String op, String user, String appId) {
        Map<String, Object> request = new LinkedHashMap<>();

        request.put("op", op);
        request.put("username", user);
        request.put("appID", appId);
        request.put("appKey", SSGetUser(context, "APP_KEY"));
        request.put("duid", SSGetDUID(context));

        return new JSONObject(request).toString();
    }

    @Implementation
    protected String SSFIDOMakeRegReqMessage(Context context, String user, String appId) {
        return request(context, "Reg", user, appId);
    }

    @Implementation
    protected String SSFIDOMakeAuthReqMessage(Context context) {
        return request(context, "Auth", SSGetUser(context, "USER"), null);
    }

    @Implementation
    protected String SSFIDOMakeDeregReqMessage(Context context) {
        return request(context, "Dereg", SSGetUser(context, "USER"), null);
    }

    /**
     * An empty appID stands for the app's own facet.
     */
    @Implementation
    protected boolean SSTrustFacetID(Context context, String facetId, String appId) {
        return appId == null || appId.isEmpty() || appId.equals(facetId);
    }

    /**
     * Base64 HMAC-SHA256 of data under the app key.
     */
    @Implementation
    protected String StonePASS(Context context, String data) throws Exception {
        byte[] key = SSGetUser(context, "APP_KEY").getBytes(StandardCharsets.UTF_8);

        return Base64.encodeToString(hmac("HmacSHA256", key, data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    @Implementation
    protected String SSSetMOTP(Context context, String data) throws Exception {
        prefs(context).edit().putString("MOTP_SEED", data).apply();

        return SSMOTP(context, null);
    }

    /**
     * A 6-digit time-based code (30 s steps, HMAC-SHA1) from the kept seed.
     */
    @Implementation
    protected String SSMOTP(Context context, String data) throws Exception {
        byte[] seed = SSGetUser(context, "MOTP_SEED").getBytes(StandardCharsets.UTF_8);
        byte[] counter = ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array();
        byte[] hash = hmac("HmacSHA1", seed, counter);

        int offset = hash[hash.length - 1] & 0x0f;
        int code = (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1000000;

        return String.format("%06d", code);
    }
}
