package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.RequestInputStream;

/**
 * The request behind a RequestClient: its body comes as a RequestInputStream.
 */
public class InputStreamRequest extends VolleyRequest<RequestInputStream> {

    private RequestClient mRequest;

    private String mTag;

    private VolleyResponse.ErrorListener mErrorListener;

    private VolleyResponse.Listener<RequestInputStream> mListener;

    /**
     * Even when true, shouldCache also needs a GET.
     */
    private boolean mShouldCache = true;

    private String mCacheKey;

    private CacheClient mCacheClient;

    public void setRequest(RequestClient request) {
        mRequest = request;
    }

    /**
     * The perf tag, handed to the statistics listeners.
     */
    public void setTag(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    public void setErrorListener(VolleyResponse.ErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    public void setListener(VolleyResponse.Listener<RequestInputStream> listener) {
        mListener = listener;
    }

    /**
     * Only a GET is kept in the cache, and only a cacheable GET shares its call with the same
     * requests under way.
     */
    public boolean shouldCache() {
        return mShouldCache && getMethod() == Method.GET;
    }

    public void setShouldCache(boolean shouldCache) {
        mShouldCache = shouldCache;
    }

    /**
     * The key set, or else the URL.
     */
    public String getCacheKey() {
        // With no key set, two requests for one URL share a cache entry.
        return mCacheKey != null ? mCacheKey : getUrl();
    }

    public void setCacheKey(String cacheKey) {
        mCacheKey = cacheKey;
    }

    public CacheClient getCacheClient() {
        return mCacheClient;
    }

    public void setCacheClient(CacheClient cacheClient) {
        mCacheClient = cacheClient;
    }

    /**
     * Cancelling the RequestClient cancels this too, even without breaking the connection.
     */
    @Override
    public boolean isCanceled() {
        // Delivery and progress runnables call this, so cancelling the client silences them too.
        return super.isCanceled() || (mRequest != null && mRequest.isCanceled());
    }

    @Override
    void deliverResponse(VolleyResponse<RequestInputStream> response) {
        // The listener must be set before any response arrives, or this throws.
        mListener.onResponse(response.statusCode, response.result, response.length, response.headers);
    }

    @Override
    void deliverError(VolleyError error) {
        mErrorListener.onErrorResponse(error);
    }

    void deliverProgress(long totalSize, long downloadSize) {
        // Runs on the main thread. The total is -1 when the length is unknown.
        mListener.onProgressChange(totalSize, downloadSize);
    }
}
