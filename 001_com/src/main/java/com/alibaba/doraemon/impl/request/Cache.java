package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.request.CacheClient;

/**
 * The request cache: a doraemon cache of its own, serving the requests that bring no CacheClient.
 */
public interface Cache extends com.alibaba.doraemon.cache.Cache, CacheClient {
}
