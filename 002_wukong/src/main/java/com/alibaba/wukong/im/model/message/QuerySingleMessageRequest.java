/*
 * Request for one message as seen by openId; unlike the JSON beans here, its toString builds a
 * query string.
 */
package com.alibaba.wukong.im.model.message;

import com.alibaba.wukong.core.base.ServiceRequest;

public class QuerySingleMessageRequest extends ServiceRequest {

	private Long openId;
	private Long messageId;

	public void setOpenId(Long openId) {
		this.openId = openId;
	}

	public Long getOpenId() {
		return openId;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public Long getMessageId() {
		return messageId;
	}

	/**
	 * Query-string form; values are not URL-encoded and nulls print as "null".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// For openId 802 and messageId 5 this builds openId=802&messageId=5.
		sb.append("openId=").append(openId).append("&messageId=").append(messageId);
		return sb.toString();
	}
}
