package com.alibaba.doraemon.impl.request;

import java.io.InputStream;
import java.util.Map;

/**
 * The status and headers of an HTTP response, with its body still open to be read.
 */
public class NetworkResponse {

    /**
     * The HTTP status of the reply, as the server sent it.
     */
    public final int statusCode;

    /**
     * The first value of each header.
     */
    public final Map<String, String> headers;

    public final InputStream content;

    /**
     * The body length, or -1 when the server did not say.
     */
    public final long contentLength;

    /**
     * The map and stream are kept as given, not copied, so later changes to the map show through
     * the field.
     */
    public NetworkResponse(int statusCode, Map<String, String> headers, InputStream content, long contentLength) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.content = content;
        this.contentLength = contentLength;
    }
}
