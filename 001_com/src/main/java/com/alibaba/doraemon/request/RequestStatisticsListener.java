/*
 * Callbacks for request metrics: bytes sent and received, result size and time, failure code and
 * message, cache hits and misses, and start and end, each with the request's URL and tag.
 */
package com.alibaba.doraemon.request;

/**
 * Hears of the traffic and results of every request.
 */
public interface RequestStatisticsListener {

    void onRequestTraffic(long txDataLen, long rxDataLen, String url, String tag);

    void onRequestSuccess(long resultDataLen, long time, String url, String tag);

    void onRequestFailed(long httpErrCode, long duration, String url, String tag, String errMsg);

    void onHitCacheSuccess(String url, String tag);

    void onHitCacheFailed(String url, String tag);

    void onRequestStart(String url, String tag);

    void onRequestEnd(String url, String tag);
}
