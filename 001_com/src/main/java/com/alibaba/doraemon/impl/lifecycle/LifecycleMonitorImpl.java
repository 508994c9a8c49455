/*
 * Passes activity lifecycle callback registration straight to the Application, which then reports
 * every activity's lifecycle events to them.
 */
package com.alibaba.doraemon.impl.lifecycle;

import android.app.Application;

import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

/**
 * Registers the callbacks on the Application, which tells them of every activity.
 */
public class LifecycleMonitorImpl implements LifecycleMonitor {

    private Application mApplication;

    /**
     * Protected, so it is normally built by LifecycleFetcher in this package, which passes the
     * application.
     */
    protected LifecycleMonitorImpl(Application application) {
        mApplication = application;
    }

    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callbacks) {
        mApplication.registerActivityLifecycleCallbacks(callbacks);
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callbacks) {
        mApplication.unregisterActivityLifecycleCallbacks(callbacks);
    }
}
