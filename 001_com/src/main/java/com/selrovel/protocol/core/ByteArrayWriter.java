/*
 * Collects encoder output in memory. Each line is written as UTF-8 followed by a single '\n', and
 * raw bytes are appended unchanged. size reports the bytes written so far, which MessageEncoder
 * uses to split header size from body size.
 */
package com.selrovel.protocol.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteArrayWriter implements MessageEncoder.LineOutput {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Override
    public void writeLine(String string) {
        try {
            write(string.getBytes("UTF8"));
            out.write('\n');
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void newLine() {
        writeLine("");
    }

    @Override
    public void write(byte[] data) {
        try {
            out.write(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int size() {
        return out.size();
    }

    /**
     * The array is a copy of the current contents, so later writes do not change a buffer already
     * returned.
     */
    public ByteBuffer toBuffer() {
        return ByteBuffer.wrap(out.toByteArray());
    }
}
