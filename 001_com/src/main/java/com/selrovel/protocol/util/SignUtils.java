package com.selrovel.protocol.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signature of the device registration: hex HmacSHA256 keyed by the app secret over
 * "appKey&did&timestamp".
 */
public class SignUtils {

    public static String sign(String appSecret, String appKey, String did, long timestamp) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appSecret.getBytes("UTF-8"), "HmacSHA256"));
        // HmacSHA256 gives 32 bytes, so the signature is 64 lower-case hex characters.
        return ByteUtils.bytesToString(mac.doFinal((appKey + "&" + did + "&" + timestamp).getBytes("UTF-8")));
    }
}
