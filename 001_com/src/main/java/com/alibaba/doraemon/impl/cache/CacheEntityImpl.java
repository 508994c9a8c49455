/*
 * Holds what the cache hands back: a data stream, raw description bytes, a completeness flag and
 * the data length. The byte-array constructor wraps the array in a stream and always marks the
 * entry complete. The stream constructor takes all four values as given. The getters return the
 * stored stream and array themselves, not copies.
 */
package com.alibaba.doraemon.impl.cache;

import com.alibaba.doraemon.cache.CacheEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class CacheEntityImpl implements CacheEntity {

    private InputStream mDataInputStream;
    private byte[] mDescription;
    private boolean mIntegrity;
    private long mLength;

    public CacheEntityImpl(byte[] cacheData, byte[] description) {
        this.mDataInputStream = new ByteArrayInputStream(cacheData);
        this.mDescription = description;
        this.mIntegrity = true;
        this.mLength = cacheData.length;
    }

    /**
     * CacheImpl uses this for huge entries, with length taken from value 0's size and integrity
     * taken from the stored flag line.
     */
    public CacheEntityImpl(InputStream cacheData, byte[] description, long length, boolean integrity) {
        this.mDataInputStream = cacheData;
        this.mDescription = description;
        this.mLength = length;
        this.mIntegrity = integrity;
    }

    @Override
    public InputStream getCacheData() {
        return this.mDataInputStream;
    }

    @Override
    public byte[] getCacheDescription() {
        return this.mDescription;
    }

    @Override
    public boolean isIntegrity() {
        return mIntegrity;
    }

    @Override
    public long length() {
        return mLength;
    }
}
