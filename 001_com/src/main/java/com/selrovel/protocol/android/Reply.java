package com.selrovel.protocol.android;

/**
 * Receives the answer to a message, e.g. the Response to a Request.
 */
public interface Reply<R> {

    /**
     * For LWP.ask, r is the server's response or a local 408 or 600 one.
     */
    void on(R r);
}
