/*
 * Turns outgoing byte messages into data packets and received data packets back into messages,
 * keeping the per-connection state both directions share: the cipher, the protocol version, the
 * 16-bit send and receive sequence counters and the map of partly received chunked messages.
 * splitPayload cuts a payload larger than maxChunkSize into several packets tagged with a CHUNK
 * attribute. decodeMessage feeds such packets to a ChunkAssembler keyed by chunk id until the
 * whole message is back. With version 0 no sequences, checksums or chunk attributes are used. A
 * subclass sets the cipher and the starting sequences before these methods run.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.auth.PacketAttributes.AttributeType;
import com.alibaba.wukong.auth.PacketAttributes.ChunkAttribute;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractPacketProcessor {
	protected PacketCipher		cipher				= null;
	public int									version 			= 1;
	protected final int				maxChunkSize	= 4073;
	/**
	 * Only the low 8 bits of each increment become a chunk id, so ids repeat after 256 chunked
	 * messages.
	 */
	protected AtomicInteger		chunkIdCounter		= new AtomicInteger(0);
	/**
	 * One assembler per chunk id still being received; an entry stays here until its message is
	 * complete.
	 */
	protected Map<Integer, ChunkAssembler>	chunkAssemblers	= new HashMap<Integer, ChunkAssembler>();
	protected int sendSequence;
	protected int receiveSequence;
	/**
	 * Keeps received bytes between reads so that a packet split across reads can be completed
	 * later; subclasses do the flip and compact.
	 */
	protected final ByteBuffer	readBuffer = ByteBuffer.allocate(8192);

	public void splitPayload(byte[] payload, List<DataPacket> outs) {
		int chunkSize = this.maxChunkSize;
		int cid = 0;
		if (payload.length > this.maxChunkSize) {
			if (this.version > 0) {
				// leave room for the chunk attribute
				chunkSize -= 8;
				cid = (this.chunkIdCounter.incrementAndGet() & 0xFF);
			}
			int offset = 0;
			// Example: with version 1 and a 10000-byte payload the chunk size is 4073 - 8 = 4065,
			// the 6-byte chunk attribute plus its 2-byte header. Offset then runs 0, 4065, 8130,
			// giving packets of 4065, 4065 and 1870 bytes.
			for (int i = 0, len = 0; offset < payload.length; offset += chunkSize, ++i) {
				final int startPos = i * chunkSize;
				len = chunkSize;
				// The last chunk is shortened to whatever is left.
				if ((i + 1) * chunkSize > payload.length) {
					len = payload.length - i * chunkSize;
				}
				final byte[] buffer = new byte[len];
				System.arraycopy(payload, startPos, buffer, 0, len);
				final DataPacket data = PacketFactory.createDataPacket(
						this.cipher, this.version, buffer);
				if (this.version > 0) {
					final ChunkAttribute chunkAtt = new ChunkAttribute();
					chunkAtt.chunkId = cid;
					chunkAtt.totalLength = payload.length;
					// Every chunk carries the same id and the full payload length, which is how
					// the receiver sizes its assembler and knows when the message is done.
					data.buffer.setBytesValue(AttributeType.CHUNK,
							chunkAtt.toBytes());
					// The sequence wraps from 65535 to 0, and each packet takes the next number
					// whether or not it is a chunk.
					this.sendSequence = this.sendSequence + 1 & 0xFFFF;
					data.setSequence(this.sendSequence);
				}
				outs.add(data);
			}
		} else {
			final DataPacket data = PacketFactory.createDataPacket(this.cipher,
					this.version, payload);
			if (this.version > 0) {
				this.sendSequence = this.sendSequence + 1 & 0xFFFF;
				data.setSequence(this.sendSequence);
			}
			outs.add(data);
		}
	}

	/**
	 * Returns null for an empty packet or for a chunk that does not yet complete its message, so
	 * callers must skip null results.
	 */
	public byte[] decodeMessage(DataPacket data) throws ProtocolException {
		if (data.getLength() == 0) {
			return null;
		}
		byte[] message = null;
		if (this.version > 0) {
			final int checkSum = ByteUtils.checksum(data.payload);
			// the peer's sequence must directly follow the last one received
			final int pSeq = data.getSequence() - 1 & 0xFFFF;
			if (this.receiveSequence != pSeq) {
				throw new ProtocolException(
						"replay attack! seq: " + this.receiveSequence
								+ ", peer seq: " + pSeq);
			}
			if (checkSum != data.getCheckSum()) {
				throw new ProtocolException("checksum fail! checksum: "
						+ checkSum + ", peer checksum: "
						+ data.getCheckSum());
			}
			// Advanced only after both checks pass, so a rejected packet leaves the expected
			// sequence unchanged.
			this.receiveSequence = this.receiveSequence + 1 & 0xFFFF;
			final byte[] chunkBytes = data.buffer
					.getBytesValue(AttributeType.CHUNK);
			if (chunkBytes != null) {
				final ChunkAttribute chunkAtt = new ChunkAttribute();
				chunkAtt.load(chunkBytes);
				ChunkAssembler chunk = this.chunkAssemblers
						.get(chunkAtt.chunkId);
				if (chunk == null) {
					// The first chunk seen for an id sizes the assembler from the total length it
					// carries.
					chunk = new ChunkAssembler((int) chunkAtt.totalLength);
					this.chunkAssemblers.put(chunkAtt.chunkId, chunk);
				}
				chunk.append(data.payload);
				final byte[] allBody = chunk.assemble();
				if (allBody != null) {
					message = allBody;
					this.chunkAssemblers.remove(chunkAtt.chunkId);
				}
			} else {
				message = data.getPayload();
			}
		} else {
			message = data.getPayload();
		}
		return message;
	}
}
