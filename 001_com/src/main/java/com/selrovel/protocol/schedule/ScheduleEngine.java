package com.selrovel.protocol.schedule;

import java.net.URI;

/**
 * Chooses the server address of each connect from the VipServerCache, and tells it which address
 * worked or failed. After stop() it hands out no address.
 */
public class ScheduleEngine {

    private final VipServerCache mCache;

    /**
     * volatile so that a stop() on one thread is seen by the next nextUri() on another.
     */
    private volatile boolean mStopped = false;

    public ScheduleEngine(VipServerCache cache) {
        mCache = cache;
    }

    /**
     * Null once stopped; before that, whatever the cache selects.
     */
    public URI nextUri() {
        return mStopped ? null : mCache.selectUri();
    }

    public void markFailed(URI uri) {
        mCache.reportFailure(uri);
    }

    public void markSuccess(URI uri) {
        mCache.promote(uri);
    }

    public void stop() {
        mStopped = true;
    }
}
