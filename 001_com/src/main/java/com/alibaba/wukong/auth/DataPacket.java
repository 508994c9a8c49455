/*
 * Holds one data packet: attributes followed by a payload. The whole body is AES-encrypted when a
 * cipher is set and padded with ByteUtils otherwise. serialize writes the attributes, then the
 * payload, then encrypts; decode reverses this, taking the attribute count from the packet header.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.auth.PacketAttributes.AttributeType;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

public class DataPacket extends Packet {
	/**
	 * Starts empty, so getLength counts only the attributes until a payload is set or decoded.
	 */
	byte[] payload = new byte[0];

	public DataPacket(PacketCipher cipher, int version) {
		super(cipher, version);
	}

	public byte[] getPayload() {
		return payload;
	}

	@Override
	public int getLength() {
		// Each attribute adds its value length plus a 2-byte header, so a 100-byte payload with
		// one 6-byte attribute gives 108.
		return payload.length + buffer.length();
	}

	@Override
	public void load(byte[] in) {
		// With no attribute count, the whole decrypted body becomes the payload.
		this.decode(in, 0);
	}

	@Override
	public void decode(byte[] in, int attCounter) {
		byte[] deData = null;
		if (this.cipher != null) {
			try {
				deData = this.cipher.aesDecrypt(in);
			} catch (GeneralSecurityException e) {
				throw new RuntimeException(e);
			}
		} else {
			deData = ByteUtils.unpadData(in);
		}
		this.buffer.parseAttributes(deData, attCounter);
		final byte[] seqCheckSum = this.buffer
				.getBytesValue(AttributeType.SEQ_CHECKSUM);
		if (seqCheckSum != null) {
			this.decodeSeqCheckSum(seqCheckSum);
		}
		// the payload follows the attributes
		final int offset = this.buffer.length();
		// Everything after the attributes is payload; buffer.length() counts exactly the attribute
		// bytes just parsed.
		final int available = deData.length - this.buffer.length();
		this.payload = new byte[available];
		System.arraycopy(deData, offset, this.payload, 0, available);
	}

	@Override
	public byte[] serialize() {
		if (this.version > 0) {
			// SEQ_CHECKSUM must be set before getLength sizes the buffer below, because its bytes
			// are part of that length.
			this.setCheckSum(ByteUtils.checksum(this.payload));
			this.buffer.setBytesValue(AttributeType.SEQ_CHECKSUM,
					this.encodeSeqCheckSum());
		}
		final ByteBuffer byteBuffer = ByteBuffer.allocate(this.getLength());
		this.buffer.writeAttributes(byteBuffer);
		byteBuffer.put(this.payload);
		byteBuffer.flip();
		byte[] plain = ByteUtils.toByteArray(byteBuffer);
		if (this.cipher != null) {
			try {
				return this.cipher.aesEncrypt(plain);
			} catch (GeneralSecurityException e) {
				throw new RuntimeException(e);
			}
		}
		return ByteUtils.padData(plain, 0, plain.length);
	}

	@Override
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	@Override
	public void setCheckSum(int checkSum) {
		this.checkSum = checkSum;
	}

	@Override
	protected void decryptBody(byte[] bytes) {
		this.decodeSeqCheckSum(bytes);
	}

	@Override
	public void setSeqAndCheckSum(int seq, int checkSum) {
		this.sequence = seq;
		this.checkSum = checkSum;
	}

	@Override
	public int getCheckSum() {
		return this.checkSum;
	}

	@Override
	public int getSequence() {
		return this.sequence;
	}
}
