/*
 * Builds the handshake request, whose body consists only of attributes: user agent, server name, a
 * session id for resumption and the client's key. The key is RSA-encrypted when a cipher is set
 * and padded otherwise.
 */
package com.alibaba.wukong.auth;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

public class RequestPacket extends Packet {
	public RequestPacket(PacketCipher cipher, int version) {
		super(cipher, version);
	}

	public void setUserAgent(String value) {
		// String values use the platform's default charset.
		this.buffer.setStringValue(PacketAttributes.AttributeType.USER_AGENT, value);
	}

	public void setSni(String value) {
		this.buffer.setStringValue(PacketAttributes.AttributeType.SNI, value);
	}

	public void setSessionId(byte[] sid) {
		this.buffer.setBytesValue(PacketAttributes.AttributeType.SESSION_ID, sid);
	}

	public byte[] getSessionId() {
		return this.buffer.getBytesValue(PacketAttributes.AttributeType.SESSION_ID);
	}

	public void setKey(byte[] value) {
		try {
			if (this.cipher != null) {
				// rsaEncrypt needs the cipher's RSA side, which ClientChannel initialises from the
				// public key before calling this.
				this.buffer.setBytesValue(PacketAttributes.AttributeType.KEY, this.cipher.rsaEncrypt(value));
			} else {
				this.buffer.setBytesValue(PacketAttributes.AttributeType.KEY, ByteUtils.padData(value, 0, value.length));
			}
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public byte[] serialize() {
		// No payload is written; the body is just the attributes in ordinal order.
		final ByteBuffer byteBuffer = ByteBuffer.allocate(this.getLength());
		this.buffer.writeAttributes(byteBuffer);
		byteBuffer.flip();
		return ByteUtils.toByteArray(byteBuffer);
	}
}
