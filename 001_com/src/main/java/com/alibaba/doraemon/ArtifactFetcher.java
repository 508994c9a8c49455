package com.alibaba.doraemon;

import android.content.Context;

/**
 * Makes the artifact registered under one name; init runs once, with the application context,
 * before the first getArtifact.
 */
public interface ArtifactFetcher {

    /**
     * LifecycleFetcher returns null here until its init has run.
     */
    Object getArtifact();

    void init(Context context);
}
