/*
 * Writes to Android logcat under the tag lwp, and emits anything only when that tag is loggable at
 * VERBOSE.
 */
package com.selrovel.protocol.log;

import android.util.Log;

public class LogcatLogger implements Logger {
    static String TAG = "lwp";

    public void debug(String msg) {
        if (isLoggable()) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Formatting happens before the loggable check, so it runs even when nothing is written.
     */
    public void debugFormat(String msg, Object... params) {
        debug(String.format(msg, params));
    }

    public void warn(String msg) {
        if (isLoggable()) {
            Log.w(TAG, msg);
        }
    }

    public void info(String msg) {
        if (isLoggable()) {
            Log.i(TAG, msg);
        }
    }

    public void error(String msg) {
        if (isLoggable()) {
            Log.e(TAG, msg);
        }
    }

    public void errorThrowable(String msg, Throwable e) {
        if (isLoggable()) {
            Log.e(TAG, msg, e);
        }
    }

    public void warnFormat(String msg, Object... params) {
        warn(String.format(msg, params));
    }

    public void infoFormat(String msg, Object... params) {
        info(String.format(msg, params));
    }

    private boolean isLoggable() {
        // A tag's default level is INFO, so this stays false until the lwp level is set to
        // VERBOSE, e.g. with setprop log.tag.lwp VERBOSE.
        return Log.isLoggable(TAG, Log.VERBOSE);
    }
}
