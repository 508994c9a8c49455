package com.alibaba.wukong.core.base;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Builds the Authorization header value:
 * WuKong nonce="..", domain="appKey", timestamp="epoch ms", signature_method="sha1", version="1.0",
 * signature="hex sha1(appSecret + timestamp + nonce)".
 * A sign carries its own timestamp and nonce, so it may be reused for a while (callers cache it).
 */
public class AuthSign {

    private static SecureRandom random = new SecureRandom();

    /**
     * The nonce is 8 random bytes, which is 16 hex characters. The timestamp is epoch
     * milliseconds. The signature is the 40-character hex SHA-1 of appToken + timestamp + nonce.
     */
    public static String getSha1Sign(String appDomain, String appToken) {
        byte[] nonceBytes = new byte[8];
        random.nextBytes(nonceBytes);
        String nonce = toHex(nonceBytes);
        String timestamp = String.valueOf(System.currentTimeMillis());
        String signature;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            signature = toHex(sha1.digest((appToken + timestamp + nonce).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        return String.format("WuKong nonce=\"%s\", domain=\"%s\", timestamp=\"%s\", signature_method=\"sha1\", "
            + "version=\"1.0\", signature=\"%s\"", nonce, appDomain, timestamp, signature);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff stops sign extension: (byte) -1 prints as "ff" rather than a
            // negative value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
