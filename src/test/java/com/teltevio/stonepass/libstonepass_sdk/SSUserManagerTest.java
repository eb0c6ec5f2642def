/*
 * Checks SSUserManager's single calls, each on a fresh manager initialised with "app-key" after
 * DeviceSetup.prepare. Some tests change shared device state step by step, such as hardware and
 * permission in checkDeviceTellsWhatIsMissing or the lockout in
 * lockoutBlocksFingerprintUntilASuccess, so their asserts depend on the order inside the test.
 * Private helpers are reached by reflection, so renaming them breaks keystoreTextComesBack.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SSUserManagerTest {
    private Application app;
    private SSUserManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();

        DeviceSetup.prepare(app);

        manager = new SSUserManager();

        // Every test relies on this 0; after a failed init, later calls fail, as
        // initRefusesAnEmptyKeyAndLaterCallsFail shows.
        assertEquals(0, manager.SSInit(app, null, "app-key"));
    }

    @Test
    public void initRefusesAnEmptyKeyAndLaterCallsFail() {
        assertNotNull(manager.SSGetDUID());

        // An empty key is refused and also undoes the earlier init, so the DUID is gone
        // afterwards.
        assertNotEquals(0, manager.SSInit(app, null, ""));
        assertNull(manager.SSGetDUID());
    }

    @Test
    public void deviceIdStaysTheSame() {
        String duid = manager.SSGetDUID();

        assertFalse(duid.isEmpty());
        // Two reads must match, so the DUID is kept and not made anew on each call.
        assertEquals(duid, manager.SSGetDUID());
    }

    @Test
    public void stonePassDependsOnDataAndAppKey() {
        String first = manager.StonePASS("data");

        assertEquals(first, manager.StonePASS("data"));
        assertNotEquals(first, manager.StonePASS("other data"));

        // Initialising again with another key changes StonePASS for the same data, so the app key
        // is part of its input.
        manager.SSInit(app, null, "other-key");

        assertNotEquals(first, manager.StonePASS("data"));
    }

    @Test
    public void confirmAndCheckUser() {
        assertTrue(manager.SSConfirmRegUser("carol"));
        // SSConfirmRegUser stores the user where ndkInterface.SSGetUser reads it under "USER".
        assertEquals("carol", SSUserManager.ndkInterface.SSGetUser(app, "USER"));
        assertEquals("carol", manager.SSCheckUser("carol"));
        // SSCheckUser gives the user back only when it is the confirmed one, and "" otherwise.
        assertEquals("", manager.SSCheckUser("dave"));

        // Deregistering a user who was never confirmed is refused, and carol stays stored.
        assertFalse(manager.SSConfirmDeregUser("dave"));
        assertTrue(manager.SSConfirmDeregUser("carol"));
        assertNull(SSUserManager.ndkInterface.SSGetUser(app, "USER"));
        assertEquals("", manager.SSCheckUser("carol"));
    }

    @Test
    public void requestMessagesNameOpUserAndApp() throws Exception {
        // The appID is copied as given, and duid is this manager's SSGetDUID.
        JSONObject reg = new JSONObject(manager.FIDOMakeRegReqMessage("erin", "https://fido.example/app"));

        assertEquals("Reg", reg.getString("op"));
        assertEquals("erin", reg.getString("username"));
        assertEquals("https://fido.example/app", reg.getString("appID"));
        assertEquals(manager.SSGetDUID(), reg.getString("duid"));

        // The Auth and Dereg messages take their username from the confirmed user, so one is
        // confirmed first.
        manager.SSConfirmRegUser("erin");

        JSONObject auth = new JSONObject(manager.FIDOMakeAuthReqMessage());
        JSONObject dereg = new JSONObject(manager.FIDOMakeDeregReqMessage());

        assertEquals("Auth", auth.getString("op"));
        assertEquals("erin", auth.getString("username"));
        assertEquals("Dereg", dereg.getString("op"));
    }

    @Test
    public void checkDeviceTellsWhatIsMissing() {
        assertEquals(0, manager.SSCheckDevice());

        // Without hardware the result is -2. With the permission also denied it becomes -3, so the
        // permission is reported when both are missing.
        DeviceSetup.fingerprint(app).setIsHardwareDetected(false);

        assertEquals(-2, manager.SSCheckDevice());

        shadowOf(app).denyPermissions(Manifest.permission.USE_FINGERPRINT);

        assertEquals(-3, manager.SSCheckDevice());
    }

    @Test
    public void lockoutBlocksFingerprintUntilASuccess() {
        Answer lockout = new Answer();
        // A bare handler whose callback passes failures into an Answer, so its codes can be read
        // directly.
        FingerprintHandler handler = new FingerprintHandler();

        handler.setCallback(new FingerprintHandler.Callback() {
            @Override
            public void onSucceeded(FingerprintManager.AuthenticationResult result) {
            }

            @Override
            public void authenticationFailed(int msgId, String errMsg) {
                lockout.authenticationFailed(msgId, errMsg);
            }
        }, app);

        // A lockout raised on this separate handler is reported as 10 and also makes the manager's
        // SSCheckFingerprint false, so the lock is shared state.
        handler.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts.");

        assertEquals(10, lockout.code);
        assertFalse(manager.SSCheckFingerprint());

        manager.SSCheckDevice();
        // The reply's appID is empty. With the touch below the registration completes, and that
        // success lifts the lockout.
        manager.setFidoListener(new Answer(), Robolectric.buildActivity(Activity.class).setup().get(), "frank",
                FidoTest.serverReply("Reg", ""), null, null, true);

        DeviceSetup.touch(app);

        assertTrue(manager.SSCheckFingerprint());

        // A cancel by the user is reported as 3 and does not lock.
        handler.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED, "Canceled by user.");

        assertEquals(3, lockout.code);
        assertTrue(manager.SSCheckFingerprint());

        // An error with no code of its own, such as a vendor error, becomes 255.
        handler.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_VENDOR, "Vendor error.");

        assertEquals(255, lockout.code);

        // A permanent lockout is reported as 10 like the timed one, and blocks again.
        handler.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT, "Too many attempts.");

        assertEquals(10, lockout.code);
        assertFalse(manager.SSCheckFingerprint());
    }

    @Test
    public void cancelNeedsAFingerprintPrompt() {
        // With no prompt open there is nothing to cancel, so the answer is false.
        assertFalse(manager.SSCancelFingerprint());

        manager.SSCheckDevice();
        manager.setFidoListener(new Answer(), Robolectric.buildActivity(Activity.class).setup().get(), "grace",
                FidoTest.serverReply("Reg", ""), null, null, true);

        // The Reg prompt is still waiting because no touch followed, so the cancel succeeds.
        assertTrue(manager.SSCancelFingerprint());
    }

    @Test
    public void oneTimeCodeComesFromTheSeedAndTheTime() {
        String first;
        String second;
        String again;
        long step;

        // The three codes are computed again until all of them fall in one 30-second step, so a
        // step change between calls cannot make them differ; e.g. calls at 59,990 ms and 60,010 ms
        // fall in steps 1 and 2, and the loop retries.
        do {
            step = System.currentTimeMillis() / 30000;

            first = SSUserManager.ndkInterface.SSSetMOTP(app, "seed-one");
            second = SSUserManager.ndkInterface.SSSetMOTP(app, "seed-two");
            again = SSUserManager.ndkInterface.SSMOTP(app, "heidi");
        } while (step != System.currentTimeMillis() / 30000);

        // Codes have six digits. The second seed replaces the first, so SSMOTP then matches the
        // code for seed-two.
        assertTrue(first.matches("\\d{6}"));
        assertNotEquals(first, second);
        assertEquals(second, again);
    }

    @Test
    public void keystoreTextComesBack() throws Exception {
        // Looked up by name and parameter type; a rename or a changed signature fails here with
        // NoSuchMethodException.
        Method encrypt = SSUserManager.class.getDeclaredMethod("encryptWithKeystore", String.class);
        Method decrypt = SSUserManager.class.getDeclaredMethod("decryptWithKeystore", String.class);

        encrypt.setAccessible(true);
        decrypt.setAccessible(true);

        String sealed = (String) encrypt.invoke(manager, "secret text");

        // The sealed text differs from the input and decrypts back to it, a full round trip
        // through the key store.
        assertNotEquals("secret text", sealed);
        assertEquals("secret text", decrypt.invoke(manager, sealed));
    }
}
