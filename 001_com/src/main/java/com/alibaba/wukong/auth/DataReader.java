package com.alibaba.wukong.auth;

import java.io.IOException;

/**
 * A byte source with a peek window: the get methods read ahead without consuming, advance
 * consumes what was peeked.
 */
public interface DataReader {
    boolean hasMore();

    int read(byte[] b, int off, int len) throws IOException;

    byte readByte() throws IOException;

    /**
     * Consumes what the last get peeked. Without it, the next get returns the same value again.
     */
    void advance();

    short getShort() throws IOException;

    int getInt() throws IOException;

    long getLong() throws IOException;

    float getFloat() throws IOException;

    double getDouble() throws IOException;

    void close() throws IOException;
}
