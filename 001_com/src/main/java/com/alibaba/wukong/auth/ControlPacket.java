/*
 * Builds and reads control packets. A HEARTBEAT attribute marks a ping (0) or a pong (1), and an
 * optional EXTRA attribute carries bytes that are AES-encrypted when a cipher is set.
 */
package com.alibaba.wukong.auth;

import java.security.GeneralSecurityException;

public class ControlPacket extends Packet {
	public ControlPacket(PacketCipher cipher, int version) {
		super(cipher, version);
	}

	public void markPing() {
		this.buffer.setIntValue(PacketAttributes.AttributeType.HEARTBEAT, 0);
	}

	public void markPong() {
		this.buffer.setIntValue(PacketAttributes.AttributeType.HEARTBEAT, 1);
	}

	/**
	 * getIntValue returns -1 when HEARTBEAT is absent, so such a packet is neither ping nor pong.
	 */
	public boolean isPing() {
		return this.buffer.getIntValue(PacketAttributes.AttributeType.HEARTBEAT) == 0;
	}

	public boolean isPong() {
		return this.buffer.getIntValue(PacketAttributes.AttributeType.HEARTBEAT) == 1;
	}

	public void setExtraData(byte[] extraData) {
		// Null extra data leaves the packet unchanged.
		if (extraData == null) {
			return;
		}
		if (this.cipher != null) {
			try {
				this.buffer.setBytesValue(PacketAttributes.AttributeType.EXTRA,
						this.cipher.aesEncrypt(extraData));
			} catch (GeneralSecurityException e) {
				// Cipher failures surface as unchecked exceptions.
				throw new RuntimeException(e);
			}
		} else {
			this.buffer.setBytesValue(PacketAttributes.AttributeType.EXTRA,
					extraData);
		}
	}

	public byte[] getExtraData() {
		byte[] deData = this.buffer
				.getBytesValue(PacketAttributes.AttributeType.EXTRA);
		if (this.cipher != null && deData != null) {
			try {
				deData = this.cipher.aesDecrypt(deData);
			} catch (GeneralSecurityException e) {
				throw new RuntimeException(e);
			}
		}
		return deData;
	}
}
