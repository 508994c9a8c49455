/*
 * Reads newline-terminated UTF-8 lines and fixed-length byte blocks from a ByteBuffer for
 * MessageParser. Both reads move the buffer's position on success. They return null without
 * consuming anything when a whole line or enough bytes is not yet there.
 */
package com.selrovel.protocol.core;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class BufferLineReader implements MessageParser.LineSource {

    private final ByteBuffer buffer;

    public BufferLineReader(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public String readLine() {
        int linePos = indexOfNewline();
        if (linePos == -1) {
            return null;
        }

        // The length includes the newline. With position 10 and '\n' at 14, five bytes are
        // consumed, and trim then drops the newline and any surrounding whitespace such as '\r'.
        byte[] arr = new byte[linePos - buffer.position() + 1];
        buffer.get(arr);

        try {
            return new String(arr, "UTF8").trim();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] readBytes(int lens) {
        if (lens < 0) {
            throw new IllegalArgumentException("invalid length: " + lens);
        }
        if (buffer.remaining() < lens) {
            // A length of 0 is allowed and yields an empty array.
            return null;
        } else {
            byte[] arr = new byte[lens];
            buffer.get(arr);
            return arr;
        }
    }

    /**
     * Scans with absolute get, so the position is unchanged; the result is an absolute index into
     * the buffer, not an offset from the position.
     */
    int indexOfNewline() {
        int pos = buffer.position();
        int idx = pos;
        while (idx < buffer.limit()) {
            if (buffer.get(idx) == '\n') {
                return idx;
            }
            idx++;
        }

        return -1;
    }
}
