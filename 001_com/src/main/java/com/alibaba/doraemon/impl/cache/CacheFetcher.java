/*
 * Provides the cache as an artifact: init builds a CacheImpl from the context, and getArtifact
 * returns it, or null before init runs.
 */
package com.alibaba.doraemon.impl.cache;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

public class CacheFetcher implements ArtifactFetcher {

    private CacheImpl mCache;

    @Override
    public Object getArtifact() {
        return mCache;
    }

    @Override
    public void init(Context context) {
        mCache = new CacheImpl(context);
    }
}
