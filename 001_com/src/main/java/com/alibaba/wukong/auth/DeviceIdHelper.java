package com.alibaba.wukong.auth;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A per-install device id, made once and kept in preferences, so that logins and token refresh
 * name the same device.
 */
public class DeviceIdHelper {
    private static String sDeviceId;

    public static String getDeviceId(Context context) {
        return getDeviceId(context, true);
    }

    /**
     * With create false, returns null when no id has been made yet.
     */
    public static synchronized String getDeviceId(Context context, boolean create) {
        // Cached after the first read. With create false and no stored id, it stays null and the
        // preferences are read again on the next call.
        if (sDeviceId == null) {
            SharedPreferences prefs = context.getSharedPreferences("wk_device", Context.MODE_PRIVATE);
            sDeviceId = prefs.getString("did", null);
            if (sDeviceId == null && create) {
                sDeviceId = UUID.randomUUID().toString();
                // apply writes in the background; this process uses the cached id meanwhile.
                prefs.edit().putString("did", sDeviceId).apply();
            }
        }
        return sDeviceId;
    }
}
