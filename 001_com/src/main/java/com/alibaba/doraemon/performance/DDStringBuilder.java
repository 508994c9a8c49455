package com.alibaba.doraemon.performance;

/**
 * A builder that one thread reuses: reset() empties it for the next line.
 */
public class DDStringBuilder {

    /**
     * Starts with room for 256 chars. reset() keeps that capacity, so reuse avoids growing the
     * buffer again.
     */
    private final StringBuilder mBuilder = new StringBuilder(256);

    public DDStringBuilder append(String str) {
        mBuilder.append(str);
        return this;
    }

    public DDStringBuilder append(char c) {
        mBuilder.append(c);
        return this;
    }

    DDStringBuilder reset() {
        mBuilder.setLength(0);
        return this;
    }

    @Override
    public String toString() {
        return mBuilder.toString();
    }
}
