/*
 * Reads from an InputStream and counts bytes consumed against a limit given at construction, which
 * hasMore compares. read and readByte count bytes as they arrive. The typed getters read into an
 * 8-byte scratch buffer and count those bytes only when advance is called.
 */
package com.alibaba.wukong.auth;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class StreamDataReader implements DataReader {
	private final InputStream	in;
	private byte[]	buffer;
	private ByteBuffer	byteBuffer;
	/**
	 * The total counted so far; bytes held in the scratch buffer are added only by advance.
	 */
	private int			consumed		= 0;
	private int			maxBytes	= 0;
	private int bufferedLength;

	public StreamDataReader(InputStream in, int maxInBytes) {
		this.in = in;
		this.buffer = new byte[8];
		// Wrapping shares the array, so bytes that fillBuffer writes into buffer are seen by
		// byteBuffer.
		this.byteBuffer = ByteBuffer.wrap(buffer);
		this.bufferedLength = 0;
		this.maxBytes = maxInBytes;
	}

	@Override
	public boolean hasMore() {
		return consumed < maxBytes;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int remain = len;
		// Loops because InputStream.read may return fewer bytes than asked, and returns len only
		// once all of them have arrived.
		while(remain > 0) {
			int n = in.read(b, off, remain);
			if (n <= 0)
				throw new EOFException();
			countConsumed(n);
			remain -= n;
			off += n;
		}
		return len;
	}

	@Override
	public byte readByte() throws IOException {
		final int n = in.read();
		if (n < 0)
			throw new EOFException();
		countConsumedByte();
		return (byte)n;
	}

	@Override
	public void advance() {
		// Call after each typed getter: it counts the buffered bytes and empties the buffer.
		// Without it the next getter reuses those bytes, so getShort followed by getInt would
		// return an int starting with the short's two bytes.
		countConsumed(bufferedLength);
		bufferedLength = 0;
	}


	// Reads until the first len bytes of the scratch buffer are filled.
	private void fillBuffer(int len) throws IOException {
		while (bufferedLength < len) {
			int n = in.read(buffer, bufferedLength, len - bufferedLength);
			if (n < 0)
				throw new EOFException();
			bufferedLength += n;
		}
	}

	@Override
	public short getShort() throws IOException {
		fillBuffer(2);
		// Reads at index 0 in big-endian order, the default for ByteBuffer.
		return byteBuffer.getShort(0);
	}

	@Override
	public int getInt() throws IOException {
		fillBuffer(4);
		return byteBuffer.getInt(0);
	}

	@Override
	public long getLong() throws IOException {
		fillBuffer(8);
		return byteBuffer.getLong(0);
	}

	@Override
	public float getFloat() throws IOException {
		fillBuffer(4);
		return byteBuffer.getFloat(0);
	}

	@Override
	public double getDouble() throws IOException {
		fillBuffer(8);
		return byteBuffer.getDouble(0);
	}

	protected final void countConsumed(int nBytes) {
		consumed += nBytes;
	}

	protected final void countConsumedByte() {
		consumed += 1;
	}

	@Override
	public void close() throws IOException {
		this.in.close();
	}
}
