package com.alibaba.doraemon.request;

import com.alibaba.doraemon.cache.CacheEntity;

/**
 * A store for a request's cached responses, in place of the default request cache. Its members
 * have the shape of the doraemon cache's, so that cache can serve as one.
 */
public interface CacheClient {

    /**
     * @return the entry kept under the key, or null
     */
    CacheEntity read(String key);

    /**
     * Stores data and its description under the key. Returns whether the write succeeded.
     */
    boolean write(String key, byte[] data, byte[] description);
}
