package com.alibaba.wukong.im.model.message;

import com.alibaba.wukong.core.base.ServiceRequest;

/**
 * Query input for messages in one conversation. It holds an openId, a conversation id, a Long
 * cursor, a Boolean forward flag and an Integer count, and toString joins these five values into a
 * parameter string.
 */
public class QueryConversationMessageRequest extends ServiceRequest {

	private Long openId;
	private String conversationId;
	private Long cursor;
	private Boolean forward;
	private Integer count;

	public void setOpenId(Long openId) {
		this.openId = openId;
	}

	public Long getOpenId() {
		return openId;
	}

	public String getConversationId() {
		return conversationId;
	}

	/**
	 * Spelled setconversationId with a lower-case c, paired with getConversationId, so callers
	 * must use this exact name to set the id.
	 */
	public void setconversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public Long getCursor() {
		return cursor;
	}

	public void setCursor(Long cursor) {
		this.cursor = cursor;
	}

	public Boolean getForward() {
		return forward;
	}

	public void setForward(Boolean forward) {
		this.forward = forward;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	@Override
	public String toString() {
		// The string is built in two append runs but yields one string. For openId=4,
		// conversationId "c1", cursor=0, forward=true and count=20 the result is
		// "openId=4&conversationId=c1&cursor=0&forward=true&count=20".
		StringBuilder builder = new StringBuilder();
		builder.append("openId=").append(openId).append("&conversationId=").append(conversationId)
			.append("&cursor=").append(cursor);
		// The conversation id is appended as is, not URL-encoded, and a null forward prints as
		// forward=null.
		builder.append("&forward=").append(forward).append("&count=").append(count);
		return builder.toString();
	}
}
