/*
 * Keeps client settings in static fields and wraps AES and Base64. decryptText Base64-decodes its
 * input, decrypts it through crypt using the UTF-8 bytes of the key and IV, and reads the result
 * as UTF-8.
 */
package auth;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The client's settings, set by whoever configures it, and the AES and Base64 it uses. */
public class AuthUtil {

    public static String cipherKey;
    public static boolean rawCipher;
    public static String apnName;

    /**
     * Runs AES in CBC mode with PKCS5 padding. The key must be 16, 24 or 32 bytes and the IV 16
     * bytes, or init throws. mode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.
     */
    public static byte[] crypt(byte[] key, byte[] iv, byte[] data, int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    public static byte[] decodeBytes(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static String decryptText(String data, String key, String iv) throws Exception {
        byte[] decrypted = crypt(key.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8), decodeBytes(data), Cipher.DECRYPT_MODE);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    public static void log(int priority, String msg) {
        Log.println(priority, "AuthUtil", msg);
    }
}
