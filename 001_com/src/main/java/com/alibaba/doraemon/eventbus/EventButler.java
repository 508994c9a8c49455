package com.alibaba.doraemon.eventbus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.doraemon.impl.eventbus.EventMonitorTask;

/**
 * Activity-aware delivery: callbacks, broadcasts and messages reach the app while its activity
 * is resumed; while it is stopped the last one per key waits for the resume, and all are dropped
 * once it is destroyed.
 */
public interface EventButler {

    <T> T newCallback(Object appCallback, Class<T> interfaceClazz, Activity activity);

    /**
     * Delivery follows the activity's state, not the receiver's own registration.
     */
    void registerReceiver(BroadcastReceiver appReceiver, Activity activity, IntentFilter filter);

    /**
     * Like registerReceiver, but for broadcasts local to the app.
     */
    void registerLocalReceiver(BroadcastReceiver appReceiver, Activity activity, IntentFilter filter);

    /**
     * Messages reach appCallback on the given looper, held back while the activity is stopped.
     */
    Handler newHandler(Handler.Callback appCallback, Activity activity, Looper looper);

    void registerEventMonitor(EventMonitorTask monitorTask);

    void unregisterEventMonitor(EventMonitorTask monitorTask);
}
