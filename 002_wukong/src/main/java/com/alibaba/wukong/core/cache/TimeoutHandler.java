package com.alibaba.wukong.core.cache;

/**
 * Called once for each entry that leaves a TimeoutCache by expiry (or by eviction when the cache
 * is full). It runs on the cache timer's thread, outside the cache's lock, so it may call back
 * into the cache.
 */
public interface TimeoutHandler<K, V> {

    /**
     * @param key    the expired entry's key
     * @param value  the expired entry's value
     * @param inTime when the entry was put, in epoch milliseconds
     */
    void timeout(K key, V value, long inTime);
}
