/*
 * Counts the activities between onActivityStarted and onActivityStopped, so a positive count means
 * one is started. Only those two lifecycle callbacks change any state.
 */
package com.selrovel.protocol.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether one of the app's activities is started; the keep-alive reconnects faster then.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    /**
     * Set once by init under the class lock; get() reads it without locking.
     */
    private static Foreground sInstance;

    /**
     * A plain int that the lifecycle callbacks update on Android's main thread.
     */
    private int mStarted = 0;

    /**
     * Null until init has been called.
     */
    public static Foreground get() {
        return sInstance;
    }

    public static synchronized Foreground init(Application application) {
        // A later init, even with another Application, returns the first instance and registers
        // nothing more.
        if (sInstance == null) {
            sInstance = new Foreground();
            application.registerActivityLifecycleCallbacks(sInstance);
        }
        return sInstance;
    }

    public boolean isForeground() {
        return mStarted > 0;
    }

    public void onActivityStarted(Activity activity) {
        mStarted++;
    }

    public void onActivityStopped(Activity activity) {
        mStarted--;
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
