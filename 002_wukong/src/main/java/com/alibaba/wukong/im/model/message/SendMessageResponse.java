/*
 * Holds the id and creation time of a sent message; copyData fills one instance from another.
 */
package com.alibaba.wukong.im.model.message;

public class SendMessageResponse {

	private Long messageId;
	private Long createdAt;

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public Long getMessageId() {
		return messageId;
	}

	public void setCreatedAt(Long createdAt) {
		this.createdAt = createdAt;
	}

	public Long getCreatedAt() {
		return createdAt;
	}

	public void copyData(SendMessageResponse data) {
		// A null source leaves this object unchanged, while a non-null one overwrites both fields,
		// null values included.
		if (null != data) {
			messageId = data.getMessageId();
			createdAt = data.getCreatedAt();
		}
	}
}
