/*
 * Decrypts one Base64 ciphertext with a key built from the UTF-8 bytes of the given string. Every
 * failure, such as a key shorter than 8 bytes, malformed Base64 or a failed padding check, reaches
 * the caller as a thrown exception.
 */
package com.dorvodex.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) of the pay config's appid: Base64 text in, UTF-8 text out.
 * DESKeySpec takes the key's first 8 bytes.
 */
public class DesCipher {

    public static String decryptDes(String data, String key) throws Exception {
        SecretKey secretKey = SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
    }
}
