/*
 * Supplies request artifacts: each getArtifact call returns a new RequestClient subclass, and init
 * creates the shared Volley singleton from the given context.
 */
package com.alibaba.doraemon.impl.request;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

public class VollyRequestFetcher implements ArtifactFetcher {

    @Override
    public Object getArtifact() {
        return new Request();
    }

    class Request extends RequestClient {

        protected Request() {
            super();
        }
    }

    @Override
    public void init(Context ctx) {
        mCtx = ctx.getApplicationContext();
        Volley.instance(ctx);
    }

    private Context mCtx = null;
}
