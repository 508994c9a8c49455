package com.alibaba.doraemon.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds at most maxSize entries; get and put make an entry the most recently used, and a put
 * past the limit drops the least recently used one. Thread-safe.
 */
public class LruCache<K, V> {

    private final LinkedHashMap<K, V> mMap;

    public LruCache(final int maxSize) {
        // With access order true, get moves an entry to the end. removeEldestEntry runs after each
        // put: with maxSize 2, a third key drops the one least recently used.
        mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized V get(K key) {
        return mMap.get(key);
    }

    public synchronized V put(K key, V value) {
        return mMap.put(key, value);
    }

    public synchronized V remove(K key) {
        return mMap.remove(key);
    }

    /**
     * @return a copy, least recently used first
     */
    public synchronized Map<K, V> snapshot() {
        // The copy keeps the source's iteration order: least recently used first.
        return new LinkedHashMap<K, V>(mMap);
    }
}
