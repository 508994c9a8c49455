/*
 * Frames packets for the wire as a 4-byte PacketHeader followed by the serialized body, and splits
 * a byte buffer back into packets of the types their headers name.
 */
package com.alibaba.wukong.auth;

import java.nio.ByteBuffer;
import java.util.List;

public class PacketCodec {
	public static ByteBuffer encode(Packet in) {
		// Serialized first so that attributes added during serialization, such as SEQ_CHECKSUM,
		// are counted in the header.
		final byte[] packs = in.serialize();
		final ByteBuffer out = ByteBuffer.allocate(packs.length + 4);
		final PacketHeader h = new PacketHeader(in.version, in.type(),
				packs.length, in.buffer.countValues());
		out.put(h.toBytes());
		out.put(packs);
		out.flip();
		return out;
	}

	// Decodes as many complete packets as the buffer holds; a partial packet is left in place.
	public static void decode(PacketCipher cipher, ByteBuffer in,
			List<Packet> out) {
		int peek = 4;
		// More than 4 bytes must remain, so a header with an empty body is left for a later call.
		while (in.remaining() > peek) {
			final byte[] hValue = new byte[peek];
			// A read-only view peeks at the header without moving the buffer's position.
			in.asReadOnlyBuffer().get(hValue);
			final PacketHeader h = PacketHeader.parse(hValue);
			if (in.remaining() < h.length + peek) {
				return;
			}
			in.position(in.position() + peek);
			final Packet packet = PacketFactory.createByType(h.type, h.version,
					cipher);
			final ByteBuffer duplicate = in.asReadOnlyBuffer();
			duplicate.limit(in.position() + h.length);
			final byte[] p = new byte[h.length];
			duplicate.get(p);
			// A non-zero attribute count selects decode; zero selects load, which treats the whole
			// body as payload.
			if (h.attrCount > 0) {
				packet.decode(p, h.attrCount);
			} else {
				packet.load(p);
			}
			in.position(in.position() + h.length);
			out.add(packet);
		}
	}
}
