package com.alibaba.wukong.auth;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored credentials: AES under the SHA-256 of the key string, as Base64 text.
 * Failures give null.
 */
public class CryptoUtils {

    private static final int IV_SIZE = 16;

    /**
     * A random IV, then the AES/CBC cipher text.
     */
    public static String encrypt(String key, String plain) {
        try {
            byte[] iv = new byte[IV_SIZE];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(plain.getBytes("UTF-8"));
            byte[] out = new byte[IV_SIZE + data.length];
            System.arraycopy(iv, 0, out, 0, IV_SIZE);
            System.arraycopy(data, 0, out, IV_SIZE, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String key, String text) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, IV_SIZE));
            return new String(cipher.doFinal(in, IV_SIZE, in.length - IV_SIZE), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The older form, AES/ECB without an IV under the same key.
     */
    public static String decryptLegacy(String key, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
            return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES");
    }
}
