package com.alibaba.doraemon.cache;

import java.io.InputStream;

/**
 * The two-tier disk cache: byte arrays go to the small store, streams to the huge store.
 * The directory and the factors are set before first use.
 */
public interface Cache {

    void setCacheDir(String cacheDir);

    void setSdcardFactor(float factor);

    void setAppCacheFactor(float factor);

    CacheEntity read(String key);

    boolean write(String key, byte[] data, byte[] description);

    /**
     * Only the first length bytes of data are stored.
     */
    boolean write(String key, byte[] data, int length, byte[] description);

    /**
     * Streams go to the huge store.
     */
    boolean wirteHuge(String key, InputStream is, byte[] description);

    /**
     * Writes the stream after the value already stored under the key.
     */
    boolean appendHuge(String key, InputStream is, byte[] description);

    boolean remove(String key);

    long getCacheSize();

    boolean clear();

    void close();

    boolean has(String key);
}
