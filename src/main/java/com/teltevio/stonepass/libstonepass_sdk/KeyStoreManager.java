/*
 * Seals and opens text with one AES key from KeyStoreHelper under REF; init creates that key once
 * and later calls reuse it. encrypt puts the cipher's iv in front of the ciphertext before Base64,
 * and decrypt splits the first IV_LENGTH bytes back off as the iv, so both sides rely on a 16-byte
 * iv. encrypt and decrypt only look the key up, so init must have created it first.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Encrypts text with its own AES key, KeyStoreHelper's "teltevio_" + REF. The result is the
 * Base64 of the iv followed by the ciphertext; failures give null.
 */
public class KeyStoreManager {
    private static final String TAG = "KeyStoreManager";
    private static final String REF = "keystore_data";
    private static final int IV_LENGTH = 16;

    public static void init(Context context) {
        // The key is created only when none is kept, so calling init again leaves earlier
        // ciphertext readable.
        if (KeyStoreHelper.loadKeyStore(REF) == null) {
            KeyStoreHelper.createKeyStore(context, false, REF);
        }
    }

    public static String encrypt(Context context, String data) {
        try {
            Cipher cipher = KeyStoreHelper.createCipher(KeyStoreHelper.loadKeyStore(REF), Cipher.ENCRYPT_MODE, null, REF);

            // The iv is read from the initialised cipher so it can travel with the data; decrypt
            // needs it back.
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

            // Layout is iv then ciphertext; e.g. a 16-byte iv and 16 bytes of ciphertext make 32
            // bytes, which is 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);

            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);

            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.d(TAG, "[encrypt][e] " + e.getMessage());
            return null;
        }
    }

    public static String decrypt(Context context, String data) {
        try {
            byte[] in = Base64.decode(data, Base64.NO_WRAP);

            Cipher cipher = KeyStoreHelper.createCipher(KeyStoreHelper.loadKeyStore(REF), Cipher.DECRYPT_MODE, Arrays.copyOf(in, IV_LENGTH), REF);

            // Input that is shorter than IV_LENGTH or was not made by encrypt fails inside the
            // try, and the result is null.
            byte[] decrypted = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);

            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.d(TAG, "[decrypt][e] " + e.getMessage());
            return null;
        }
    }
}
