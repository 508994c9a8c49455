package com.alibaba.doraemon.impl.request;

/** Indicates that the server took too long to respond. */
@SuppressWarnings("serial")
public class TimeoutError extends VolleyError {
    /**
     * Carries no message or response.
     */
    public TimeoutError() {
        super();
    }
}
