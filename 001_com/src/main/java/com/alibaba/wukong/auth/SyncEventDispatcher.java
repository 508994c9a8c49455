/*
 * Keeps a static list of sync listeners and fans out the two too-long events to them. Registration
 * runs on the caller's thread. Each notify method hands a runnable to CallbackUtils.runOnUiThread,
 * and that runnable walks a snapshot of the list.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.sync.SyncEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SyncEventDispatcher {

    private static final List<SyncEventListener> listeners =
            Collections.synchronizedList(new ArrayList<SyncEventListener>());

    /**
     * Null is ignored and duplicates are kept, so a listener added twice is notified twice and
     * needs two removals.
     */
    public synchronized static void addListener(SyncEventListener listener) {
        if (listener == null) {
            return;
        }

        listeners.add(listener);
    }

    public synchronized static void removeListener(SyncEventListener listener) {
        if (listener == null) {
            return;
        }

        listeners.remove(listener);
    }

    public static void onTooLong() {
        CallbackUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The loops run over a copy, so listeners may be added or removed meanwhile.
                for (SyncEventListener listener : new ArrayList<SyncEventListener>(listeners)) {
                    listener.onTooLong();
                }
            }
        });
    }

    public static void onTooLong2() {
        CallbackUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The snapshot is taken when the runnable runs, not when onTooLong2 is called, so
                // a listener removed in between is skipped.
                for (SyncEventListener listener : new ArrayList<SyncEventListener>(listeners)) {
                    listener.onTooLong2();
                }
            }
        });
    }
}
