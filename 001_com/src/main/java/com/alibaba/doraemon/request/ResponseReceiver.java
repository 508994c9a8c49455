package com.alibaba.doraemon.request;

/**
 * Hears of a request's start, progress and result, on the main thread.
 */
public interface ResponseReceiver {

    void onRequestStarted(Request request);

    /**
     * The response body is closed right after this returns, so read it here.
     */
    void onRequestFinsh(Request request, Response response);

    void onProgressChange(Request request, long totalSize, long downloadSize);
}
