/*
 * Adapts platform fingerprint callbacks to the two-method Callback and translates platform error
 * and help codes into this library's numeric ids. setCallback must run before authenticate,
 * because authenticate reads the context for its permission check and every event calls the
 * callback. A lockout error stores its start time under the "fingerprint_attempt" preference and a
 * success removes it; KeyStoreHelper.isAttemptExpired reads that value.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;

import common.PrefsUtil;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    /**
     * Recreated by every authenticate call, so cancel stops only the most recent scan; it is null
     * until then, which makes cancel do nothing.
     */
    private CancellationSignal cancellationSignal;
    private Callback callback;
    private Context context;
    private long lockoutStartTime = 0;

    interface Callback {
        void onSucceeded(FingerprintManager.AuthenticationResult result);

        void authenticationFailed(int msgId, String errMsg);
    }

    public void cancel() {
        if(cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    public void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject crypto) {
        cancellationSignal = new CancellationSignal();
        // Without the permission it returns before starting a scan, so no callback fires at all.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        manager.authenticate(crypto, cancellationSignal, 0, this, null);
    }

    public void setCallback(Callback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Codes not matched below pass through unchanged. For example, FINGERPRINT_ERROR_TIMEOUT
        // becomes 9 and a vendor error becomes 255.
        int id = errMsgId;

        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE) {
            id = 5;
        } else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS || errMsgId == FingerprintManager.FINGERPRINT_ERROR_NO_SPACE) {
            id = 8;
        } else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT) {
            id = 9;
        } else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED || errMsgId == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
            id = 3;
        } else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT || errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
            // too many attempts: remember when the lockout started
            id = 10;

            lockoutStartTime = System.currentTimeMillis();

            // Stored as a decimal string of milliseconds so that isAttemptExpired can parse it
            // back with Long.parseLong.
            PrefsUtil.put(context, "fingerprint_attempt", String.valueOf(lockoutStartTime));
        } else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_VENDOR) {
            id = 255;
        }

        callback.authenticationFailed(id, String.valueOf(errString));
    }

    @Override
    public void onAuthenticationFailed() {
        // Called when a finger was read but not recognized; it is reported as id 11 through the
        // same failure path as errors.
        callback.authenticationFailed(11, "Authentication failed.");
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help events are reported as failures too: a dirty sensor becomes 2, too slow becomes 4,
        // and any other help code passes through as is.
        int id = helpMsgId;

        if (helpMsgId == FingerprintManager.FINGERPRINT_ACQUIRED_IMAGER_DIRTY) {
            id = 2;
        } else if (helpMsgId == FingerprintManager.FINGERPRINT_ACQUIRED_TOO_SLOW) {
            id = 4;
        }

        callback.authenticationFailed(id, String.valueOf(helpString));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        lockoutStartTime = 0;

        PrefsUtil.remove(context, "fingerprint_attempt");

        callback.onSucceeded(result);
    }
}
