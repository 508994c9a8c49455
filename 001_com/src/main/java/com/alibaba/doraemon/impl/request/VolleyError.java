package com.alibaba.doraemon.impl.request;

/**
 * Exception style class encapsulating request errors.
 */
@SuppressWarnings("serial")
public class VolleyError extends Exception {

    /**
     * The server's response, or null when none came.
     */
    public final NetworkResponse networkResponse;

    /**
     * These constructors have no response, so networkResponse is null and callers must check it
     * before reading a status.
     */
    public VolleyError() {
        networkResponse = null;
    }

    /**
     * Carries the response but no message or cause.
     */
    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(String exceptionMessage) {
        super(exceptionMessage);
        networkResponse = null;
    }

    public VolleyError(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
        networkResponse = null;
    }
}
