package com.alibaba.wukong.auth;

import android.content.Context;

import com.selrovel.protocol.util.ByteUtils;

/**
 * The id of this install: the one the long connection sends as "did", so the logins, the refresh
 * and the connection name the same device.
 */
public class DeviceIdHelper {

    public static String getDeviceId(Context context) {
        return getDeviceId(context, true);
    }

    public static String getDeviceId(Context context, boolean create) {
        ByteUtils.init(context);
        return ByteUtils.getDeviceId();
    }
}
