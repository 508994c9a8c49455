package com.alibaba.doraemon.request;

import java.io.IOException;
import java.io.InputStream;

/**
 * A response body. Requests for the same URL may share one response, so each receiver reads the
 * body from its first byte: close() releases the source, and the next read opens it again.
 */
public abstract class RequestInputStream extends InputStream {

    private InputStream mIn;

    /**
     * Opens the body at its first byte.
     */
    protected abstract InputStream open() throws IOException;

    private InputStream in() throws IOException {
        // Opened on first use. After close() it opens again, so reading restarts at the first byte
        // instead of resuming.
        if (mIn == null) {
            mIn = open();
        }
        return mIn;
    }

    @Override
    public int read() throws IOException {
        return in().read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return in().read(buffer, offset, length);
    }

    @Override
    public int available() throws IOException {
        // Opens the source if it is not already open.
        return in().available();
    }

    @Override
    public void close() throws IOException {
        // Closing a stream that is unopened or already closed does nothing.
        if (mIn != null) {
            mIn.close();
            mIn = null;
        }
    }
}
