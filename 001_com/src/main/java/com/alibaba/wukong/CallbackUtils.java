/*
 * Lets SDK code report results without checking for a missing callback, and post work to the main
 * thread through one Handler on the main Looper, made when the class loads.
 */
package com.alibaba.wukong;

import android.os.Handler;
import android.os.Looper;

/**
 * Null-safe callback calls, and posting to the main thread.
 */
public class CallbackUtils {
    private static Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static <T> void onSuccess(Callback<T> cb, T result) {
        if (cb != null) {
            cb.onSuccess(result);
        }
    }

    public static void onException(Callback<?> cb, String code, String reason) {
        if (cb != null) {
            cb.onException(code, reason);
        }
    }

    public static void runOnUiThread(Runnable runnable) {
        mMainHandler.post(runnable);
    }
}
