package com.selrovel.idl.client;

import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A RequestHandler that also shapes its request: headers given through put and the filters
 * added with addBeforeFiler are applied, in that order, when ServiceFactory builds the request.
 */
public abstract class BaseRequestHandler<T> implements RequestHandler<T> {
    private final List<RequestFilter> mFilters = new ArrayList<RequestFilter>();
    /**
     * LinkedHashMap keeps headers in put order. A repeated key keeps its first position and takes
     * the last value.
     */
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private Request.Builder mRequestBuilder;

    public void addBeforeFiler(RequestFilter filter) {
        mFilters.add(filter);
    }

    /**
     * The builder of the request sent for this handler, or null before it is sent.
     */
    public Request.Builder getRequestBuilder() {
        return mRequestBuilder;
    }

    /**
     * Sets a request header. A message id given as "mid" becomes the request's id (sequence 0).
     */
    public void put(String key, String value) {
        // A Constants.MID value gets " 0" appended, so "abc" is stored as "abc 0".
        mHeaders.put(key, Constants.MID.equals(key) ? value + " 0" : value);
    }

    /**
     * Headers go on first, so filters see them. The builder is kept for getRequestBuilder.
     */
    void beforeRequest(Request.Builder builder) {
        mRequestBuilder = builder;
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        RequestContext context = new RequestContext(builder);
        for (RequestFilter filter : mFilters) {
            filter.filter(context);
        }
    }
}
