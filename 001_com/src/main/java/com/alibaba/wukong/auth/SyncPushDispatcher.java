/*
 * Same static fan-out as PushDispatcher, for CustomSyncData: the first addListener builds a
 * synchronized listener list and a PayloadSyncReceiver, whose batches are posted to the UI thread
 * and delivered to every listener present at that moment. Calls to dispatch or removeListener made
 * before any listener was added return at once.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.push.CustomSyncData;
import com.alibaba.wukong.push.WKSyncPushListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SyncPushDispatcher {

    private static List<WKSyncPushListener> listeners;

    /**
     * Written inside the synchronized init after listeners is set; volatile lets the
     * unsynchronized checks in dispatch and removeListener rely on the list being in place.
     */
    private static volatile boolean initialized = false;

    private static synchronized void init() {
        if (initialized) {
            return;
        }
        listeners = Collections.synchronizedList(new ArrayList<WKSyncPushListener>());
        // auto register receiver
        new PayloadSyncReceiver();
        initialized = true;
    }

    /**
     * A null listener still runs init, so the receiver gets created even when nothing is
     * registered.
     */
    public static void addListener(WKSyncPushListener payloadPushListener) {
        init();

        if (payloadPushListener == null) {
            return;
        }
        listeners.add(payloadPushListener);
    }

    public static void removeListener(WKSyncPushListener listener) {
        if (!initialized) {
            return;
        }

        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    public static void dispatch(final List<CustomSyncData> list) {
        if (!initialized) {
            return;
        }

        if (list == null || list.isEmpty()) {
            return;
        }
        CallbackUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every listener gets the same list instance, so a change made by one listener is
                // seen by the ones after it. The loop runs over a copy of the listeners.
                for (WKSyncPushListener listener : new ArrayList<WKSyncPushListener>(listeners)) {
                    listener.onReceived(list);
                }
            }
        });
    }
}
