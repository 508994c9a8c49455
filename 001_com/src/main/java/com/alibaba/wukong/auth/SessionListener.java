/*
 * Callbacks through which ClientChannel reports handshake outcomes, heartbeats, control data and
 * failures.
 */
package com.alibaba.wukong.auth;

public interface SessionListener {
	void refreshSession();

	void reAuth();

	void onHandshakeDone();

	void onPing();

	void onPong();

	void onFailed(String message);

	void onControl(final byte[] extraData);
}
