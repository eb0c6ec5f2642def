/*
 * Keeps one AES/CBC/PKCS7 key per ref in the Android keystore and builds encrypt or decrypt
 * ciphers from it. It also reports fingerprint readiness and lockout expiry. Callers use
 * loadKeyStore first, fall back to createKeyStore when it returns null, and then call
 * createCipher. A cipher that cannot be initialized causes its key to be deleted, so the next load
 * misses and a fresh key is generated. Failures are logged and turned into null or status codes
 * rather than thrown.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.core.content.ContextCompat;

import common.PrefsUtil;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Keys live in AndroidKeyStore as "teltevio_" + ref, so there is one key per ref value.
 */
public class KeyStoreHelper {
    private static final String TAG = "KeyStoreHelper";

    /**
     * Returns 0 when permission is granted, hardware exists and a fingerprint is enrolled. It
     * returns -2 for no hardware, -3 for no enrolled fingerprint or no permission, and -4 when any
     * check throws. On the four listed model families a missing enrollment is reported as -2, the
     * same as no hardware.
     */
    protected static int checkDevice(Context context, FingerprintManager manager) {
        int id = 0;

        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                boolean isHardwareDetected = manager.isHardwareDetected();
                boolean hasEnrolledFingerprints = manager.hasEnrolledFingerprints();

                if (!isHardwareDetected) {
                    id = -2;
                } else if (!hasEnrolledFingerprints) {
                    id = -3;

                    if ((Build.MODEL != null) && (Build.MODEL.contains("SM-G900") || Build.MODEL.contains("SM-G906") || Build.MODEL.contains("SM-N910") || Build.MODEL.contains("SM-N916"))) {
                        id = -2;
                    }
                }
            } else {
                id = -3;

                Log.d(TAG, "[Check Device] not Support Device (permission)");
            }
        } catch (Exception ex) {
            id = -4;

            Log.d(TAG, "[Check Device][e] " + ex.getMessage());

            ex.getStackTrace();
        }

        return id;
    }

    /**
     * Any failure from generateKey becomes null with a log line.
     */
    protected static KeyStore createKeyStore(Context context, boolean isEnroll, String ref) {
        KeyStore keyStore;

        try {
            keyStore = generateKey(context, isEnroll, ref);
        } catch (Exception ex) {
            keyStore = null;

            Log.d(TAG, "[GenKey] " + ex.getMessage());
        }

        return keyStore;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static KeyStore generateKey(Context context, boolean isEnroll, String ref) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

        // Loading with a null parameter is required before the AndroidKeyStore instance can be
        // queried.
        keyStore.load(null);

        String keyName = "teltevio_" + ref;

        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);

        builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
        builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

        // When true, the key can be used only after user authentication; when false, it works
        // without a scan.
        builder.setUserAuthenticationRequired(isEnroll);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24, a key that requires user authentication is invalidated by a new
            // fingerprint enrollment. The next cipher init then fails, createCipher deletes the
            // key, and callers see null.
            builder.setInvalidatedByBiometricEnrollment(true);
        }

        keyGenerator.init(builder.build());
        keyGenerator.generateKey();

        return keyStore;
    }

    /**
     * Returns null both when the alias is absent and when the keystore fails, so callers cannot
     * tell these apart and simply create a key.
     */
    protected static KeyStore loadKeyStore(String ref) {
        try {
            String keyName = "teltevio_" + ref;

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

            keyStore.load(null);

            boolean ret = keyStore.isKeyEntry(keyName);

            if (!ret) {
                return null;
            }

            return keyStore;
        } catch (Exception ex) {
            Log.d(TAG, "[loadKeyStore][e] " + ex.getMessage());

            return null;
        }
    }

    /**
     * Cipher.ENCRYPT_MODE encrypts with an IV chosen by the cipher, which must be saved to decrypt
     * later. Any other mode decrypts with iv.
     */
    protected static Cipher createCipher(KeyStore keyStore, int mode, byte[] iv, String ref) {
        Cipher cipher;

        String keyName = "teltevio_" + ref;

        try {
            if (mode == Cipher.ENCRYPT_MODE) {
                SecretKey secretKey = (SecretKey) keyStore.getKey(keyName, null);

                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            } else {
                SecretKey secretKey = (SecretKey) keyStore.getKey(keyName, null);

                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

                // For AES-CBC the IV is one 16-byte block; a null iv throws inside IvParameterSpec
                // and so also deletes the key.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            }
        } catch (Exception ex) {
            // Any failure, such as an invalidated key or a wrong IV, deletes the key so the
            // caller's next initialization generates a new one. Data encrypted under the old key
            // can then no longer be decrypted.
            KeyStoreHelper.deleteKey(keyName);

            return null;
        }

        return cipher;
    }

    protected static void cancelFingerprint(FingerprintHandler handler) {
        handler.cancel();
    }

    protected static boolean isAttemptExpired(Context context) {
        boolean ret;

        String value = PrefsUtil.get(context, "fingerprint_attempt");

        // No stored lockout means fingerprint use is allowed.
        if (value.isEmpty()) {
            ret = true;
        } else {
            long currentTime = System.currentTimeMillis();
            long lockoutStartTime = Long.parseLong(value);

            // compare in whole seconds
            currentTime = currentTime / 1000;
            lockoutStartTime = lockoutStartTime / 1000;

            // Example: a lockout at 1,000,500 ms and a current time of 1,032,400 ms give 1000 s
            // and 1032 s, a difference of 32. It counts as expired though only 31.9 seconds
            // passed.
            long diff = currentTime - lockoutStartTime;

            // Below 32 seconds the lockout still counts as active and this returns false.
            ret = (diff >= 32);
        }

        return ret;
    }

    /**
     * Takes the full alias including the "teltevio_" prefix. A missing entry does nothing, and
     * errors are only logged.
     */
    protected static void deleteKey(String keyName) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

            keyStore.load(null);

            boolean ret = keyStore.isKeyEntry(keyName);

            if (ret) {
                keyStore.deleteEntry(keyName);
            }
        } catch (Exception ex) {
            Log.d(TAG, "[DEL][e] " + ex.getLocalizedMessage());
        }
    }
}
