package com.selrovel.idl.client;

/**
 * Changes a request before it is sent.
 */
public interface RequestFilter {
    /**
     * Runs after the handler's headers are applied, in the order the filters were added.
     */
    void filter(RequestContext context);
}
