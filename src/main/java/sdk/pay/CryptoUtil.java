/*
 * AES in CBC mode with PKCS5 padding over one shared Cipher, with the key and IV passed as strings
 * and turned into UTF-8 bytes. Both methods are synchronized on the class because the single
 * Cipher is re-initialized on every call, and interleaved calls would mix their states. Every
 * checked failure is swallowed and returned as null, which callers treat as a decrypt or encrypt
 * error.
 */
package sdk.pay;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {
    /**
     * Created once in the static block below and shared by encrypt and decrypt.
     */
    private static Cipher cipher;

    static {
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e2) {
        } catch (NoSuchPaddingException e3) {
        }
    }

    public static synchronized byte[] encrypt(String content, String keyAES, String vectorAES) {
        try {
            // The UTF-8 byte lengths set the sizes: the key must be 16, 24 or 32 bytes and the IV
            // 16 bytes, or init throws and null is returned. For example, a 16-character ASCII key
            // gives AES-128.
            SecretKeySpec skeySpec = new SecretKeySpec(keyAES.getBytes("utf-8"), "AES");
            IvParameterSpec iv = new IvParameterSpec(vectorAES.getBytes("utf-8"));
            byte[] srcBytes = content.getBytes("utf-8");

            // init resets the cipher for this call, so no state from a previous encrypt or decrypt
            // carries over.
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            return cipher.doFinal(srcBytes);
        } catch (InvalidKeyException e) {
        } catch (InvalidAlgorithmParameterException e) {
        } catch (IllegalBlockSizeException e) {
        } catch (BadPaddingException e) {
        } catch (UnsupportedEncodingException e) {
        }
        return null;
    }

    public static synchronized byte[] decrypt(byte[] result, String keyAES, String vectorAES) {
        // fall back to the built-in key and vector when none are given
        if (TextUtils.isEmpty(keyAES) || TextUtils.isEmpty(vectorAES)) {
            keyAES = "YOUR_AES_KEY";
            vectorAES = "YOUR_AES_IV";
        }

        try {
            // Same key and IV rules as encrypt; a wrong key or damaged ciphertext usually ends in
            // BadPaddingException and a null result.
            SecretKeySpec skeySpec = new SecretKeySpec(keyAES.getBytes("utf-8"), "AES");
            IvParameterSpec iv = new IvParameterSpec(vectorAES.getBytes("utf-8"));

            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            return cipher.doFinal(result);
        } catch (InvalidKeyException e) {
        } catch (InvalidAlgorithmParameterException e) {
        } catch (IllegalBlockSizeException e) {
        } catch (BadPaddingException e) {
        } catch (UnsupportedEncodingException e) {
        }
        return null;
    }
}
