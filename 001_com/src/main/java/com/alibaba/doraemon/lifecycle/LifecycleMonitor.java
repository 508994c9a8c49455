package com.alibaba.doraemon.lifecycle;

/**
 * Hands every activity's lifecycle on to the registered callbacks.
 */
public interface LifecycleMonitor {

    void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callbacks);

    /**
     * Stops the callbacks given. Pass the same instance that was registered.
     */
    void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callbacks);
}
