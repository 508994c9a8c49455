package com.alibaba.doraemon.cache;

import java.io.InputStream;

/**
 * One cached value as read back: its data, its description and whether it was written whole.
 */
public interface CacheEntity {

    InputStream getCacheData();

    byte[] getCacheDescription();

    /**
     * False when the value was not written whole.
     */
    boolean isIntegrity();

    long length();
}
