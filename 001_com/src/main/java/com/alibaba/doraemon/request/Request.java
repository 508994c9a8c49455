package com.alibaba.doraemon.request;

import com.alibaba.doraemon.Priority;

import java.util.Map;

/**
 * An HTTP or local-file request, built with the setters and sent with start(). Each
 * Doraemon.getArtifact call for requests gives a new one.
 */
public interface Request {

    /**
     * Set the URL, params and receiver before calling this. The setters return this request, so
     * calls can be chained.
     */
    void start();

    boolean cancel(boolean isInterruptHttpConn);

    boolean isCanceled();

    Request setRequestUrl(String url);

    Request setRequestParam(String key, String value);

    Request setRequestParams(Map<String, String> params);

    Request setRequestBody(byte[] body);

    Request setRequestPolicy(RetryPolicy policy);

    boolean isCacheable();

    Request setCacheable(boolean willCache);

    Request setPriority(Priority prority);

    /**
     * Several tags can be held at once, one per key. getTag reads back what was set under the same
     * key.
     */
    Request setTag(int key, Object tag);

    Object getTag(int key);

    void addReqest2Group(String group);

    void removeReqFromGroup(String group);

    /**
     * Group calls act on every request in this request's group, not only on this one.
     */
    void cancelGroupRequest(boolean isInterruptHttpConn);

    void pauseGroupRequset();

    void resumeGroupRequest();

    /**
     * The rewriter applies to every request, not only to this one.
     */
    void setUrlRewriter(UrlRewriter urlRewriter);

    void pauseRequset();

    void resumeRequest();

    /**
     * Marks a large download: its body goes to a file store and an unfinished one resumes where
     * it stopped.
     */
    Request markHugeDownload();

    boolean isHugeDownload();

    Request setPerfTag(String tag);

    String getCacheKey();

    Request setReadCacheOnly(boolean isReadCacheOnly);

    boolean isReadCacheOnly();

    Request setCacheKey(String key);

    Request setResponseReceiver(ResponseReceiver receiver);

    String getRequestUrl();

    /**
     * Replaces the default request cache for this request only.
     */
    Request setCacheClient(CacheClient client);

    Priority getPriority();

    /**
     * The listener hears of every request, not only of this one.
     */
    void registerStatisticsListener(RequestStatisticsListener listener);

    void unregisterStatisticsListener(RequestStatisticsListener listener);
}
