/*
 * Turns Base64 text, such as a PIN passed as cType, back into its bytes.
 */
package crypto;

import android.util.Base64;

public class KeyDecoder {

    public static byte[] decode(String key) {
        return Base64.decode(key, Base64.DEFAULT);
    }
}
