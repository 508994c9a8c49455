package com.alibaba.doraemon.request;

import java.util.Map;

/**
 * The result of a request, handed to ResponseReceiver.onRequestFinsh.
 */
public interface Response {

    /**
     * On false, getErrorDescription says why, and getStatusCode is 0 when no HTTP response came.
     */
    boolean isSuccess();

    String getErrorDescription();

    /**
     * @return the HTTP status, or 0 when no HTTP response came
     */
    int getStatusCode();

    Map<String, String> getResponseHeaders();

    String getResponseHeader(String name);

    /**
     * The body, readable during onRequestFinsh only: it is closed right after.
     */
    RequestInputStream getResponseBody();

    long dataLength();
}
