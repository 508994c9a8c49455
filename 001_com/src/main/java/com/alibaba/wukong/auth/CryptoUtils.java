package com.alibaba.wukong.auth;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored text under a key string: AES/CBC with a random IV put before the cipher text,
 * the AES key being SHA-256 of the key string, all in Base64. Failures give null.
 */
public class CryptoUtils {
    private static final String CHARSET = "UTF-8";

    public static String encrypt(String key, String plain) {
        try {
            // 16 bytes is the AES block size. A new IV on each call makes equal plain texts
            // encrypt differently.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret(key), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(CHARSET));
            // The IV comes first, then the cipher text. Example: 5 plain bytes pad to 16, so 32
            // bytes go into Base64.
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String key, String text) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV. Bad Base64, short input or a wrong key throws here,
            // and the method gives null.
            cipher.init(Cipher.DECRYPT_MODE, secret(key), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), CHARSET);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the earlier form: AES/ECB under the same key, without an IV.
     */
    public static String decryptLegacy(String key, String text) {
        try {
            // ECB has no IV, so all the decoded bytes are cipher text.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret(key));
            return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), CHARSET);
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKeySpec secret(String key) throws Exception {
        // SHA-256 gives 32 bytes, so the key is always AES-256, whatever the key string's length.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(CHARSET)), "AES");
    }
}
