package com.alibaba.doraemon.impl.threadpool;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

public class ThreadFetcher implements ArtifactFetcher {

    /**
     * Nothing to set up: a new ThreadImpl is built on each getArtifact call.
     */
    @Override
    public void init(Context context) {

    }

    @Override
    public Object getArtifact() {
        // A ThreadImpl runs one task only, so every call builds a new one.
        return new ThreadImpl();
    }
}
