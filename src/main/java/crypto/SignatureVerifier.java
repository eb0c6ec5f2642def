/*
 * Hashes bytes to a Base64 SHA-256 uid, and checks a credential by hashing it again and comparing
 * the result with a kept uid.
 */
package crypto;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A uid is the Base64 SHA-256 of a credential, so a credential is checked without keeping it.
 */
public class SignatureVerifier {

    public static String uid(byte[] data) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);

        return Base64.encodeToString(hash, Base64.NO_WRAP);
    }

    public static boolean verify(byte[] data, String uid) throws NoSuchAlgorithmException {
        // Compares the uid texts, so both sides must use the same Base64 form.
        return MessageDigest.isEqual(uid(data).getBytes(), uid.getBytes());
    }
}
