package com.alibaba.doraemon.impl.request;

/**
 * Indicates that there was a server error.
 */
@SuppressWarnings("serial")
public class ServerError extends VolleyError {
    /**
     * Builds the error from the server's network response.
     */
    public ServerError(NetworkResponse response) {
        super(response);
    }

    public ServerError() {
        super();
    }

    public ServerError(String errorMsg) {
        super(errorMsg, null);
    }

}
