package com.selrovel.protocol.android;

import com.selrovel.protocol.lang.Callback;

/**
 * Handles a message pushed by the server; the answer goes back through the callback.
 */
public interface Receive<T, R> {

    /**
     * The answer to the server goes only through callback, not a return value.
     */
    void apply(T request, Callback<R> callback);
}
