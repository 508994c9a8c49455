/*
 * Static helpers that share one piece of state: the application context and the "lwp"
 * SharedPreferences set by init. Until init runs, stored values read as null and writes are
 * dropped, and getDeviceId, getLong, getInt and getUid inherit this. getNetworkState can still
 * work with a context passed in. The byte helpers and getUserAgent do not touch that state.
 */
package com.selrovel.protocol.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.network.NetworkState;

import java.util.UUID;

/**
 * Byte helpers, the SDK's stored values and the device's identity and network; init(Context)
 * gives it the app context that the other calls use.
 */
public class ByteUtils {

    private static Context sContext;

    private static SharedPreferences sPrefs;

    /**
     * The application context is kept rather than the given one, so this static field holds no
     * Activity. The method shares the class lock with getDeviceId.
     */
    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
        sPrefs = sContext.getSharedPreferences("lwp", Context.MODE_PRIVATE);
    }

    public static byte[] intToBytes(int value) {
        // Big-endian: 0x01020304 gives bytes 1, 2, 3, 4, and -1 gives four 0xff bytes.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Lower-case hex, two digits a byte.
     */
    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xf after the shift removes the sign extension of negative bytes, so
            // (byte) 0xAB gives "ab".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    public static String getUserAgent() {
        return "lwp/" + Config.version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * A random id made on the first call and kept in the preferences.
     */
    public static synchronized String getDeviceId() {
        // Synchronized, so two first calls cannot each make a different id. The id is a random
        // UUID with its four dashes removed, 32 hex characters. Before init nothing is stored, so
        // each call makes a new id.
        String did = getString("l_did");
        if (did == null) {
            did = UUID.randomUUID().toString().replace("-", "");
            putString("l_did", did);
        }
        return did;
    }

    /**
     * @param context null uses the context given to init
     */
    public static NetworkState.ConnectionState getNetworkState(Context context) {
        // With no context at all, say a null argument before init, the result is NONE, the same as
        // having no active network.
        Context c = context != null ? context : sContext;
        NetworkInfo info = null;
        if (c != null) {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = cm == null ? null : cm.getActiveNetworkInfo();
        }
        if (info == null || !info.isConnected()) {
            return new NetworkState.ConnectionState(NetworkState.NetworkType.NONE, null);
        }
        NetworkState.NetworkType type = NetworkState.NetworkType.OTHER;
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = NetworkState.NetworkType.WIFI;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    type = NetworkState.NetworkType._2G;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    type = NetworkState.NetworkType._4G;
                    break;
                default:
                    type = NetworkState.NetworkType._3G;
            }
        }
        // connected is set only on this path; the NONE result above is returned without it.
        NetworkState.ConnectionState state = new NetworkState.ConnectionState(type, info.getExtraInfo());
        state.connected = true;
        return state;
    }

    public static void saveValue(String key, String value) {
        putString(key, value);
    }

    public static void putString(String key, String value) {
        // apply() writes to disk in the background, but getString sees the new value at once.
        if (sPrefs != null) {
            sPrefs.edit().putString(key, value).apply();
        }
    }

    public static String getString(String key) {
        return sPrefs == null ? null : sPrefs.getString(key, null);
    }

    /**
     * 0 when nothing or no number is stored.
     */
    public static long getLong(String key) {
        // Values are stored as strings and parsed on each read, so "42" gives 42 and "4x" gives 0.
        try {
            String value = getString(key);
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int getInt(String key, int def) {
        try {
            String value = getString(key);
            return value == null ? def : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * The user id the server gave at the last auth.
     */
    public static String getUid() {
        // A non-empty Config._UID wins over the stored "l_u" value.
        return StringUtils.isNotEmpty(Config._UID) ? Config._UID : getString("l_u");
    }
}
