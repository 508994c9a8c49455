package com.selrovel.idl.client;

import com.selrovel.idl.service.ResultError;

/**
 * Receives the outcome of one RPC: the decoded reply body, or the error.
 */
public interface RequestHandler<T> {
    void onSuccess(T result);

    /**
     * t is null when the server answered with a non-200 status.
     */
    void caught(ResultError error, Throwable t);
}
