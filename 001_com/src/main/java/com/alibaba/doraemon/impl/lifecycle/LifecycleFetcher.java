/*
 * Builds the lifecycle monitor over the application context when Doraemon registers it, and
 * returns that one instance on every getArtifact.
 */
package com.alibaba.doraemon.impl.lifecycle;

import android.app.Application;
import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

public class LifecycleFetcher implements ArtifactFetcher {

    /**
     * Stays null until init runs, so getArtifact before init returns null.
     */
    private LifecycleMonitorImpl mLifecycleMonitor;

    @Override
    public Object getArtifact() {
        return mLifecycleMonitor;
    }

    @Override
    public void init(Context context) {
        // The application context of an Android app is its Application, which is what the cast
        // relies on.
        mLifecycleMonitor = new LifecycleMonitorImpl((Application) context.getApplicationContext());
    }
}
