package com.selrovel.idl.client;

import com.selrovel.protocol.core.Request;

/**
 * What a RequestFilter sees of the request being built.
 */
public class RequestContext {
    private final Request.Builder mRequestBuilder;

    public RequestContext(Request.Builder builder) {
        mRequestBuilder = builder;
    }

    /**
     * This is the live builder, so changes a filter makes go into the sent request.
     */
    public Request.Builder getRequestBuilder() {
        return mRequestBuilder;
    }
}
