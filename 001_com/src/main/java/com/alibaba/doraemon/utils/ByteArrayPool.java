package com.alibaba.doraemon.utils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Reuses I/O buffers: getBuf hands back a returned buffer at least as long as asked, or a new
 * one; the pool keeps at most POOL_LIMIT bytes, dropping the oldest buffers first.
 */
public class ByteArrayPool {

    private static final int POOL_LIMIT = 64 * 1024;

    private static final List<byte[]> sBuffers = new LinkedList<byte[]>();

    private static int sPoolSize = 0;

    public static synchronized byte[] getBuf(int len) {
        Iterator<byte[]> iterator = sBuffers.iterator();
        while (iterator.hasNext()) {
            byte[] buf = iterator.next();
            // Takes the oldest fitting buffer, not the smallest. Its old contents are not cleared.
            if (buf.length >= len) {
                iterator.remove();
                sPoolSize -= buf.length;
                return buf;
            }
        }
        return new byte[len];
    }

    public static synchronized void returnBuf(byte[] buf) {
        // A buffer larger than the whole limit is never kept.
        if (buf == null || buf.length > POOL_LIMIT) {
            return;
        }
        sBuffers.add(buf);
        sPoolSize += buf.length;
        // New buffers go at the tail, so trimming from the head drops the oldest first. With a 64
        // KB limit, a fifth 16 KB buffer pushes out the first.
        while (sPoolSize > POOL_LIMIT) {
            sPoolSize -= sBuffers.remove(0).length;
        }
    }
}
