package com.selrovel.protocol.util;

import com.alibaba.wukong.auth.CertificateStore;

import java.util.Map;

public class LwsUtils {

    /**
     * The certificate for an SNI: the app's first, then the built-in ones, then "default".
     */
    public static byte[] forSni(String sni) {
        Map<String, byte[]> keys = KeyConfig.pubkeys;
        if (keys != null && keys.get(sni) != null) {
            return keys.get(sni);
        }
        Map<String, byte[]> builtIn = CertificateStore.getCertificates();
        byte[] cert = builtIn.get(sni);
        return cert != null ? cert : builtIn.get("default");
    }

    public static String toSessionId(byte[] id) {
        return id == null ? null : ByteUtils.bytesToString(id);
    }
}
