/*
 * Packs and unpacks the 4-byte packet header: type, body length, protocol version and attribute
 * count.
 */
package com.alibaba.wukong.auth;

import java.nio.ByteBuffer;

public class PacketHeader {
	public int	version;
	public int	type;
	public int	length;
	public int	attrCount;

	public PacketHeader(int version, int type, int length, int attsCount) {
		this.version = version;
		this.type = type;
		this.length = length;
		this.attrCount = attsCount;
	}

	// 4 bits type and 12 bits length, then 2 bits version and 6 bits attribute count
	public byte[] toBytes() {
		final ByteBuffer out = ByteBuffer.allocate(4);
		out.putShort((short) (this.type << 12 | this.length));
		if (this.version > 0) {
			// Example: version 1 with 3 attributes gives 0x4300. With version 0 the last two bytes
			// stay zero, so parse reads version 0 and no attributes.
			out.putShort((short) (this.version << 14 | this.attrCount << 8));
		}
		return out.array();
	}

	public static PacketHeader parse(byte[] in) {
		if (in == null || in.length < 4) {
			throw new IllegalArgumentException("header byte array mismatched");
		}
		final short part1 = ByteUtils.readShort(in, 0, 2);
		final int type = (part1 & 0xF000) >> 12;
		// The length has 12 bits, so a body of 4096 bytes or more cannot be described.
		final int length = part1 & 0xFFF;
		final short verAtts = ByteUtils.readShort(in, 2, 2);
		// Masking after the shift removes the sign extension of the short.
		final int version = verAtts >> 14 & 0x3;
		final int attsCount = verAtts >> 8 & 0x3F;
		return new PacketHeader(version, type, length, attsCount);
	}
}
