/*
 * Holds a resumable session: its id, AES key, protocol version and an expiry time fixed at
 * construction.
 */
package com.alibaba.wukong.auth;

import java.io.Serializable;

public class Session implements Serializable {
	private byte[]		id;
	private byte[]		aesKey;
	private int				version 			= 0;
	private int				expire 		= 120;
	private long expiryTime = 0L;

	public Session(byte[] id, byte[] aesKey, int expire, int version) {
		this.id = id;
		this.aesKey = aesKey;
		this.expire = expire;
		// Example: expire 120 sets the expiry 120000 ms after now; an expire of 0 or below stores
		// 0, which means the session never expires.
		this.expiryTime = expire > 0 ? System.currentTimeMillis() + expire * 1000L : 0L;
		this.version = version;
	}

	public byte[] getId() {
		return this.id;
	}

	public byte[] getAesKey() {
		return this.aesKey;
	}

	public int getExpire() {
		return this.expire;
	}

	public int getVersion() {
		return this.version;
	}
	
	public boolean isExpired() {
		final long now = System.currentTimeMillis();
		// The session counts as expired only once the current time is strictly past the stored
		// time.
		if (this.expiryTime > 0L && now > this.expiryTime) {
			return true;
		}
		return false;
	}
}
