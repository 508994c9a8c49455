/*
 * Rebuilds one message from chunks appended in arrival order. Its buffer grows by doubling but
 * never beyond the declared total size, and assemble yields the bytes only once that total has
 * been reached.
 */
package com.alibaba.wukong.auth;

import java.nio.ByteBuffer;

public class ChunkAssembler {
    private int totalSize;
    private ByteBuffer byteBuffer;

    public ChunkAssembler(int totalSize) {
        this.totalSize = totalSize;
        this.byteBuffer = ByteBuffer.allocate(0);
    }

    public void append(byte[] bytes) throws ProtocolException {
        if (bytes == null) {
            throw new ProtocolException("chunk body can't be empty");
        }
        // Rejects any chunk that would pass totalSize, so the position never exceeds it.
        if (bytes.length > this.totalSize - this.byteBuffer.position()) {
            throw new ProtocolException("chunk body exceeds total length");
        }
        ensureCapacity(this.byteBuffer.position() + bytes.length);
        this.byteBuffer.put(bytes);
    }

    private void ensureCapacity(int required) {
        if (required <= this.byteBuffer.capacity()) {
            return;
        }
        // Example: with totalSize 10000 and chunks of 4065, 4065 and 1870, capacity goes 0, 4065,
        // 8130, then min(10000, 16260) = 10000.
        final int newCapacity = (int) Math.min(this.totalSize,
                Math.max(required, (long) this.byteBuffer.capacity() * 2));
        final ByteBuffer grown = ByteBuffer.allocate(newCapacity);
        // flip makes the bytes written so far readable so they can be copied into the larger
        // buffer.
        this.byteBuffer.flip();
        grown.put(this.byteBuffer);
        this.byteBuffer = grown;
    }

    // Returns the whole message once all chunks arrived, otherwise null.
    public byte[] assemble() throws ProtocolException {
        if (this.byteBuffer.position() < this.totalSize) {
            return null;
        }
        this.byteBuffer.flip();
        return ByteUtils.toByteArray(this.byteBuffer);
    }
}
