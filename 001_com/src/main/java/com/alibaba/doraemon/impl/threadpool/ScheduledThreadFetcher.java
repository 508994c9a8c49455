/*
 * Supplies a new ScheduledThreadImpl on each getArtifact call; init ignores the context it is
 * given.
 */
package com.alibaba.doraemon.impl.threadpool;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

public class ScheduledThreadFetcher implements ArtifactFetcher {

    @Override
    public void init(Context context) {

    }

    @Override
    public Object getArtifact() {
        return new ScheduledThreadImpl();
    }

}
