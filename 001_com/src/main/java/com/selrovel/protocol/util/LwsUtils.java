package com.selrovel.protocol.util;

import java.util.Map;

public class LwsUtils {

    /**
     * The certificate for an SNI from the app's ones (Extension.pubkeys()), else its "default";
     * the built-in CertificateStore is not read.
     */
    public static byte[] forSni(String sni) {
        Map<String, byte[]> keys = KeyConfig.pubkeys;
        if (keys == null) {
            return null;
        }
        // An SNI with no entry falls back to "default"; null when neither is present.
        return keys.get(sni) != null ? keys.get(sni) : keys.get("default");
    }

    /**
     * Lower-case hex of the id bytes.
     */
    public static String toSessionId(byte[] id) {
        return id == null ? null : ByteUtils.bytesToString(id);
    }
}
