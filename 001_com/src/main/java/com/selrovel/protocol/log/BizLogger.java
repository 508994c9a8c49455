package com.selrovel.protocol.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Business log: keeps the error codes that the app's fault events report until the next flush
 * writes them out.
 */
public class BizLogger {
    private static final String TAG = "BizLogger";
    private static final List<String> pending = new ArrayList<String>();

    public static void logErrCode(int errCode) {
        synchronized (pending) {
            // The time prefix is in ms since the epoch.
            pending.add(System.currentTimeMillis() + " errCode=" + errCode);
        }
    }

    public static void flush() {
        List<String> lines;
        synchronized (pending) {
            // Copied and cleared under the lock, so Log.i runs outside it. Codes added meanwhile
            // wait for the next flush.
            lines = new ArrayList<String>(pending);
            pending.clear();
        }
        for (String line : lines)
            Log.i(TAG, line);
    }
}
