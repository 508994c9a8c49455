/*
 * Result of a push: the message id parsed from the service response, copied in by
 * WuKongPushClientImpl on success.
 */
package com.alibaba.wukong.push.model;

public class PushResponse {
	public String pushMessageId;

	public String getPushMessageId() {
		return pushMessageId;
	}

	public void setPushMessageId(String pushMessageId) {
		this.pushMessageId = pushMessageId;
	}
}
