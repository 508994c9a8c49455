package com.alibaba.wukong.im.model.message;

import com.alibaba.wukong.core.base.ServiceRequest;

/**
 * Asks about unread members of one message, giving an openId and a messageId. toString renders
 * both in key=value form.
 */
public class QueryMessageUnreadMemberRequest extends ServiceRequest {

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

	@Override
	public String toString() {
		// For openId=3 and messageId=77 this gives "openId=3&messageId=77"; unset ids appear as
		// null.
		StringBuilder builder = new StringBuilder();
		builder.append("openId=").append(openId).append("&messageId=").append(messageId);
		return builder.toString();
	}

}
