/*
 * Exercises the whole FIDO flow through SSUserManager under Robolectric. Each test builds server
 * replies with serverReply, runs setFidoListener through run, completes the fingerprint prompt
 * when asked to, and reads the outcome from an Answer. response and verifies check each answer as
 * a server would: the challenge must match, and the signatures must verify with the public key
 * returned at registration. setUp prepares the device with DeviceSetup before SSInit and
 * SSCheckDevice. facetId is this app's, so replies pass the app check unless a test swaps it.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.app.Activity;
import android.app.Application;
import android.util.Base64;

import com.teltevio.stonepass.libstonepass_sdk.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FidoTest {
    /**
     * PINs go in as the Base64 of their digits, the form KeyDecoder reads back.
     */
    private static final String PIN = Base64.encodeToString("1234".getBytes(), Base64.NO_WRAP);
    private static final String OTHER_PIN = Base64.encodeToString("9876".getBytes(), Base64.NO_WRAP);

    private Application app;
    private Activity activity;
    private SSUserManager manager;
    private String facetId;

    /**
     * A FIDO server's reply: one UAF request with a fresh challenge, wrapped with statusCode 1200.
     */
    static String serverReply(String op, String appID) {
        try {
            // Unlike the example's reply this one carries no upv, and the flows still pass without
            // it.
            JSONObject header = new JSONObject().put("op", op).put("appID", appID);
            JSONObject request = new JSONObject().put("header", header).put("challenge", UUID.randomUUID().toString());

            return new JSONObject().put("statusCode", 1200).put("uafRequest", new JSONArray().put(request).toString()).toString();
        } catch (Exception e) {
            // JSONObject.put declares JSONException; throwing it again unchecked lets
            // SSUserManagerTest call this without a throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();

        DeviceSetup.prepare(app);

        manager = new SSUserManager();

        manager.SSInit(app, null, "app-key");
        manager.SSCheckDevice();

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        facetId = Utils.getFacetId(app);
    }

    private Answer run(String user, String msg, String cType, String authType, boolean touch) {
        Answer answer = new Answer();

        // The last argument is always true here; badInputIsRefused calls setFidoListener itself
        // when it needs a null activity.
        manager.setFidoListener(answer, activity, user, msg, cType, authType, true);

        if (touch) {
            // A touch completes a pending fingerprint prompt; PIN runs pass false and still get
            // their answer.
            DeviceSetup.touch(app);
        }

        return answer;
    }

    /**
     * The first response of a successful answer, after checking that its challenge is the
     * request's.
     */
    private static JSONObject response(Answer answer, String reply) throws Exception {
        // When code is not 0 the message holds the failure text, so the assertion shows why it
        // failed.
        assertEquals(answer.message, 0, answer.code);

        JSONObject response = new JSONArray(new JSONObject(answer.message).getString("uafResponse")).getJSONObject(0);
        JSONObject request = new JSONArray(new JSONObject(reply).getString("uafRequest")).getJSONObject(0);
        // Decoded with URL_SAFE to match how UAFClient encodes fcParams.
        JSONObject fc = new JSONObject(new String(Base64.decode(response.getString("fcParams"), Base64.URL_SAFE)));

        // A matching challenge shows that the response answers this request and is not replayed
        // from an earlier one.
        assertEquals(request.getString("challenge"), fc.getString("challenge"));

        return response;
    }

    private static boolean verifies(PublicKey key, String signature, String... data) throws Exception {
        // Only SHA256withECDSA is used, because UAFClient always asks for keyType 1, an EC key.
        Signature verifier = Signature.getInstance("SHA256withECDSA");

        verifier.initVerify(key);

        // The parts go in the signer's order, e.g. fcParams and then keyID for Auth.
        for (String part : data) {
            verifier.update(part.getBytes(StandardCharsets.UTF_8));
        }

        return verifier.verify(Base64.decode(signature, Base64.NO_WRAP));
    }

    /**
     * Registers, then authenticates; both signatures verify with the registered public key.
     */
    private void regAndAuth(String user, String cType, String authType, boolean touch) throws Exception {
        String regReply = serverReply("Reg", facetId);
        JSONObject reg = response(run(user, regReply, cType, authType, touch), regReply);
        JSONObject regAssertion = reg.getJSONArray("assertions").getJSONObject(0);

        byte[] encoded = Base64.decode(regAssertion.getString("publicKey"), Base64.NO_WRAP);
        // The registered public key is X.509-encoded, so it decodes with X509EncodedKeySpec and an
        // EC KeyFactory.
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));

        assertTrue(verifies(publicKey, regAssertion.getString("signature"), reg.getString("fcParams")));

        String authReply = serverReply("Auth", facetId);
        JSONObject auth = response(run(user, authReply, cType, authType, touch), authReply);
        JSONObject authAssertion = auth.getJSONArray("assertions").getJSONObject(0);

        assertEquals("Auth", auth.getJSONObject("header").getString("op"));
        // Auth computes keyID again from the kept pair, so it must equal the one from registration
        // while that pair is kept.
        assertEquals(regAssertion.getString("keyID"), authAssertion.getString("keyID"));
        assertTrue(verifies(publicKey, authAssertion.getString("signature"), auth.getString("fcParams"), authAssertion.getString("keyID")));
    }

    @Test
    public void fingerprintRegAuthDereg() throws Exception {
        // With cType and authType null the calls take the fingerprint way, so each run needs a
        // touch.
        regAndAuth("ivan", null, null, true);

        // The message "FINGERPRINT" instead of a server reply asks for a local fingerprint check,
        // answered with statusCode 99.
        Answer local = run("ivan", "FINGERPRINT", null, null, true);

        assertEquals("{\"statusCode\":99}", local.message);

        // No touch here: the prompt stays open until the next line makes the fingerprint fail,
        // which the test expects to give code 11.
        Answer otherFinger = run("ivan", serverReply("Auth", facetId), null, null, false);

        DeviceSetup.fingerprint(app).authenticationFails();

        assertEquals(11, otherFinger.code);

        // Dereg succeeds without a touch. The Auth that follows finds no row even with a touch,
        // and gives 255.
        assertEquals(0, run("ivan", serverReply("Dereg", facetId), null, null, false).code);
        assertEquals(255, run("ivan", serverReply("Auth", facetId), null, null, true).code);
    }

    @Test
    public void pinRegLocalCheckAuthDereg() throws Exception {
        regAndAuth("judy", PIN, "PINCODE", false);

        // Local PIN checks against the registered PIN: the same PIN answers 0 with statusCode 99,
        // another PIN gives 100.
        Answer same = run("judy", "PINCODE", PIN, "PINCODE", false);
        Answer other = run("judy", "PINCODE", OTHER_PIN, "PINCODE", false);

        assertEquals(0, same.code);
        assertEquals("{\"statusCode\":99}", same.message);
        assertEquals(100, other.code);
        // A server Auth with the wrong PIN gives 100 too, the code UAFClient sets when the uid
        // does not verify.
        assertEquals(100, run("judy", serverReply("Auth", facetId), OTHER_PIN, "PINCODE", false).code);

        assertEquals(0, run("judy", serverReply("Dereg", facetId), PIN, "PINCODE", false).code);
        // After Dereg the local check has nothing to compare against, and gives 255.
        assertEquals(255, run("judy", "PINCODE", PIN, "PINCODE", false).code);
    }

    @Test
    public void badInputIsRefused() {
        Answer noActivity = new Answer();

        // A null activity alone is enough to make the call fail with 255.
        manager.setFidoListener(noActivity, null, "kim", serverReply("Reg", facetId), PIN, "PINCODE", true);

        assertEquals(255, noActivity.code);
        assertEquals(255, run("kim", null, PIN, "PINCODE", false).code);
        // Only the outer statusCode changes, to 1500, so the rest of the reply is valid and the
        // refusal comes from that status.
        assertEquals(255, run("kim", serverReply("Reg", facetId).replace("1200", "1500"), PIN, "PINCODE", false).code);
        // appID names another app's facet, so the reply does not belong to this app; code 7 is
        // expected.
        assertEquals(7, run("kim", serverReply("Reg", "android:apk-key-hash:another-app"), PIN, "PINCODE", false).code);
        // The unknown authType "IRIS" is refused with 5, although UAFClient's authKey would file
        // an unknown type under its default key.
        assertEquals(5, run("kim", serverReply("Reg", facetId), PIN, "IRIS", false).code);
    }
}
