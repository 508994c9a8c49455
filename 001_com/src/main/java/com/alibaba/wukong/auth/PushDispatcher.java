/*
 * Static fan-out point for CustomData batches: the first addListener creates the listener list and
 * a NoticeReceiver, the receiver's dispatch calls post each non-empty batch to the UI thread, and
 * every listener registered at delivery time gets it. Until a listener has been added,
 * removeListener and dispatch return without doing anything, so batches dispatched earlier are
 * dropped.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.push.CustomData;
import com.alibaba.wukong.push.WKPushListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushDispatcher {

    private static List<WKPushListener> listeners;

    /**
     * volatile so dispatch and removeListener, which read it without the lock, see the list
     * assigned in init once the flag reads true.
     */
    private static volatile boolean initialized = false;

    private static synchronized void init() {
        if (initialized) {
            return;
        }
        listeners = Collections.synchronizedList(new ArrayList<WKPushListener>());
        // auto register receiver
        new NoticeReceiver();
        // Set last, so any reader that sees true also sees the list.
        initialized = true;
    }

    public static void addListener(WKPushListener listener) {
        init();

        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }

    public static void removeListener(WKPushListener listener) {
        if (!initialized) {
            return;
        }

        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    public static void dispatch(final List<CustomData> list) {
        if (!initialized) {
            return;
        }

        if (list == null || list.isEmpty()) {
            return;
        }
        CallbackUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The loop runs over a copy, so a listener may add or remove listeners meanwhile.
                for (WKPushListener listener : new ArrayList<WKPushListener>(listeners)) {
                    listener.onReceived(list);
                }
            }
        });
    }
}
