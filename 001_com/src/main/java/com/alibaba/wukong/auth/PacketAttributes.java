/*
 * Stores a packet's typed attributes as lists of byte arrays, one slot per AttributeType. It
 * converts them to and from the wire layout: a 2-byte header holding type and length, followed by
 * the value bytes. Integer values are stored as the two-byte arrays from ByteUtils.longToBytes,
 * and getters return -1 or null for absent attributes. Among the setters only setIntValue on VIA
 * accumulates values, while parseAttributes appends any repeated type read from the wire to the
 * same list.
 */
package com.alibaba.wukong.auth;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PacketAttributes {

	/**
	 * Indexed by AttributeType ordinal; a null slot means the attribute is absent.
	 */
	final List[] values = new ArrayList[AttributeType.values().length];

	public void setIntValue(AttributeType n, int value) {
		// VIA may hold several values; every other attribute is replaced
		if (AttributeType.VIA.equals(n) && this.values[n.ordinal()] != null) {
			this.values[n.ordinal()].add(ByteUtils.longToBytes(value, 2));
		} else {
			final List<byte[]> list = new ArrayList<byte[]>();
			list.add(ByteUtils.longToBytes(value, 2));
			this.values[n.ordinal()] = list;
		}
	}

	public int getIntValue(AttributeType n) {
		// Returns the first value, or -1 when the attribute is absent.
		return getIntValueAt(n, 0);
	}

	public int getIntValueAt(AttributeType n, int index) {
		final List value = this.values[n.ordinal()];
		if (value != null && value.size() != 0) {
			return (int)ByteUtils.bytesToLong((byte[])value.get(index));
		}
		return -1;
	}

	public void setStringValue(AttributeType n, String value) {
		// getBytes uses the platform's default charset.
		setBytesValue(n, value.getBytes());
	}

	public byte[] getBytesValue(AttributeType n) {
		return getBytesValueAt(n, 0);
	}

	public byte[] getBytesValueAt(AttributeType n, int index) {
		final List value = this.values[n.ordinal()];
		if (value != null && value.size() != 0) {
			return (byte[]) value.get(index);
		}
		return null;
	}

	/**
	 * Replaces any earlier values of the attribute, VIA included.
	 */
	public void setBytesValue(AttributeType n, byte[] value) {
		final List<byte[]> list = new ArrayList<byte[]>();
		list.add(value);
		this.values[n.ordinal()] = list;
	}

	public int length() {
		int len = 0;
		for (final List value : this.values) {
			if (value != null) {
				for (final Object v : value) {
					final byte[] body = (byte[]) v;
					// Each value costs its own length plus the 2-byte header that writeAttributes
					// puts before it, so a SESSION_ID with a 16-byte id adds 18.
					len += body.length + 2;
				}
			}
		}
		return len;
	}

	/**
	 * Counts values, not types, because that is the number of headers writeAttributes emits and
	 * parseAttributes must read back.
	 */
	public int countValues() {
		int count = 0;
		for (final List value : this.values) {
			if (value != null) {
				count += value.size();
			}
		}
		return count;
	}

	public boolean hasValue(AttributeType n) {
		return this.values[n.ordinal()] != null && this.values[n.ordinal()].size() > 0;
	}

	public void parseAttributes(byte[] in, int attrCount) {
		int offset = 0;
		for (int i = 0; i < attrCount; ++i) {
			final AttributeHeader h = new AttributeHeader();
			final byte[] hValue = new byte[2];
			System.arraycopy(in, offset, hValue, 0, 2);
			h.load(hValue);
			// A value running past the end of the input ends parsing and keeps the attributes read
			// so far.
			if (in.length < h.length + 2 + offset) {
				return;
			}
			final byte[] value = new byte[h.length];
			System.arraycopy(in, offset + 2, value, 0, h.length);
			if (this.values[h.type] == null) {
				final List<byte[]> list = new ArrayList<byte[]>();
				list.add(value);
				this.values[h.type] = list;
			} else {
				this.values[h.type].add(value);
			}
			offset += 2 + h.length;
			// Two or fewer bytes left cannot hold a header plus a value, so the loop may stop
			// before attrCount is reached.
			if (in.length - offset <= 2) {
				break;
			}
		}
	}

	public void writeAttributes(ByteBuffer out) {
		// Attributes are written in ordinal order, so the order of AttributeType decides the wire
		// order.
		for (int i = 0; i < this.values.length; ++i) {
			final List list = this.values[i];
			if (list != null) {
				for (final Object o : list) {
					final byte[] value = (byte[]) o;
					final AttributeHeader h = new AttributeHeader(i,
							value.length);
					out.put(h.toBytes());
					out.put(value);
				}
			}
		}
	}

	// Two-byte header: 4 bits of type followed by 12 bits of length.
	static class AttributeHeader {
		public int type;
		public int length;

		public AttributeHeader() {
		}

		public AttributeHeader(int type, int length) {
			this.type = type;
			this.length = length;
		}

		public void load(byte[] in) {
			if (in == null || in.length < 2) {
				throw new IllegalArgumentException(
						"header byte array mismatched");
			}
			final short part1 = ByteUtils.readShort(in, 0, 2);
			// Masking before shifting keeps the 4 type bits despite sign extension of the short;
			// 0x5010 decodes to type 5 (SESSION_ID) and length 16.
			this.type = (part1 & 0xf000) >> 12;
			this.length = (part1 & 0xfff);
		}

		public byte[] toBytes() {
			final ByteBuffer out = ByteBuffer.allocate(2);
			// The length must stay below 4096 and the type below 16, or their bits spill into the
			// neighbouring field.
			out.putShort((short) (this.type << 12 | this.length));
			return out.array();
		}
	}

	/**
	 * The CHUNK value is 2 bytes of chunk id then 4 bytes of total message length, 6 bytes in all.
	 */
	static class ChunkAttribute {
		public int chunkId;
		public long totalLength;

		public void load(byte[] in) {
			// The chunk id is read unsigned, so ids 0 to 65535 round-trip.
			this.chunkId = ByteUtils.readUnsignedShort(in, 0, 2);
			this.totalLength = ByteUtils.readInt(in, 2, 4);
		}

		public byte[] toBytes() {
			final ByteBuffer out = ByteBuffer.allocate(6);
			out.putShort((short) chunkId);
			out.putInt((int) totalLength);
			out.flip();
			return ByteUtils.toByteArray(out);
		}
	}

	public enum AttributeType {
		/**
		 * Ordinals are the type numbers written to the wire, so reordering or inserting constants
		 * changes the protocol; the 4-bit header field holds at most 16 types.
		 */
		RESULT, KEY, EXPIRE, SIGN, USER_AGENT, SESSION_ID, SNI, EXTRA, KEEPALIVE, REALIP, VIA, CHUNK, SEQ_CHECKSUM, HEARTBEAT;
	}
}
