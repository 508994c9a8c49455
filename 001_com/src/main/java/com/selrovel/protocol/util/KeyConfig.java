package com.selrovel.protocol.util;

import java.util.Map;

/**
 * The app's LWS certificates by SNI name (Extension.pubkeys()).
 */
public class KeyConfig {

    /**
     * Null until the app sets it; forSni then returns null.
     */
    public static Map<String, byte[]> pubkeys;
}
