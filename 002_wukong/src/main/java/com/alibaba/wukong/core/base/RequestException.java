package com.alibaba.wukong.core.base;

/**
 * Client-side failure: a bad request, a missing file, or a transport error.
 */
public class RequestException extends Exception {

    /**
     * Only the message is carried; no cause is chained.
     */
    public RequestException(String message) {
        super(message);
    }
}
