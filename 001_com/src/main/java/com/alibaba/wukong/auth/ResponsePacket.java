/*
 * Reads the handshake response attributes: result code, expiry, signature and session id. The last
 * two are AES-decrypted when a cipher is set and unpadded otherwise.
 */
package com.alibaba.wukong.auth;

import java.security.GeneralSecurityException;

public class ResponsePacket extends Packet {

	public ResponsePacket(PacketCipher cipher, int version) {
		super(cipher, version);
	}

	public int getResult() {
		// Returns -1 when RESULT is absent.
		return this.buffer.getIntValue(PacketAttributes.AttributeType.RESULT);
	}

	public int getExpire() {
		return this.buffer.getIntValue(PacketAttributes.AttributeType.EXPIRE);
	}

	public byte[] sign() {
		try {
			final byte[] signed = this.buffer.getBytesValue(PacketAttributes.AttributeType.SIGN);
			if (this.cipher != null) {
				return this.cipher.aesDecrypt(signed);
			}
			return ByteUtils.unpadData(signed);
		} catch (Exception e) {
			// Any failure is rethrown as an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	public byte[] getSessionId() {
		try {
			final byte[] sid = this.buffer.getBytesValue(PacketAttributes.AttributeType.SESSION_ID);
			// A missing or empty session id gives null, which ClientChannel uses to skip storing a
			// session.
			if (sid == null || sid.length == 0) {
				return null;
			}
			if (this.cipher != null) {
				return this.cipher.aesDecrypt(sid);
			}
			return ByteUtils.unpadData(sid);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
}
