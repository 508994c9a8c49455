/*
 * Returns a new TraceImpl subclass instance on every getArtifact call; init forwards to
 * TraceImpl's static setup.
 */
package com.alibaba.doraemon.impl.trace;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

public class TraceFetcher implements ArtifactFetcher {

    class TraceWrap extends TraceImpl {
        protected TraceWrap() {
        }
    }

    @Override
    public Object getArtifact() {
        return new TraceWrap();
    }

    @Override
    public void init(Context context) {
        TraceImpl.init();
    }
}
