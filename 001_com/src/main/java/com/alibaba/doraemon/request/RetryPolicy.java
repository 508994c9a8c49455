package com.alibaba.doraemon.request;

/**
 * Sets a request's timeout and whether a failed attempt is tried again.
 */
public interface RetryPolicy {

    /**
     * @return the connect and read timeout of the next attempt, in milliseconds
     */
    int getCurrentTimeout();

    /**
     * Called after an attempt failed with a timeout or a broken connection.
     *
     * @return true to try again
     */
    boolean retry(Exception error);
}
