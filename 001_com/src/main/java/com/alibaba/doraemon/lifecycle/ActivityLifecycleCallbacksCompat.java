package com.alibaba.doraemon.lifecycle;

import android.app.Application;

/**
 * The activity lifecycle callbacks that a LifecycleMonitor hands on.
 */
public abstract class ActivityLifecycleCallbacksCompat implements Application.ActivityLifecycleCallbacks {
}
