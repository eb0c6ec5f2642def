/*
 * prepare must run before the fingerprint or keystore code under test; it adds the provider only
 * once per JVM, and touch() makes a pending fingerprint authentication succeed.
 */
package standin;

import android.Manifest;
import android.app.Application;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a real device's setup, for the tests and the example under Robolectric: the
 * keystore provider, USE_FINGERPRINT granted, fingerprint hardware with one finger enrolled and a
 * signing certificate for the app. touch() is a matching finger on the sensor.
 */
public final class DeviceSetup {

    public static void prepare(Application app) {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }

        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);

        ShadowFingerprintManager fingerprint = fingerprint(app);

        fingerprint.setIsHardwareDetected(true);
        fingerprint.setDefaultFingerprints(1);

        byte[] certificate = ("signing certificate of " + app.getPackageName()).getBytes(StandardCharsets.UTF_8);

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature(certificate)};
    }

    public static ShadowFingerprintManager fingerprint(Application app) {
        return Shadow.extract(app.getSystemService(FingerprintManager.class));
    }

    public static void touch(Application app) {
        fingerprint(app).authenticationSucceeds();
    }
}
