/*
 * Reply entry listing the openIds that have not read one message, together with their count.
 */
package com.alibaba.wukong.im.model.message;

import java.util.List;

public class MessageUnreadMemberModel {

	private Long messageId;
	private List<Long> unreadOpenIds;
	/**
	 * The count is sent separately from the list, and nothing here keeps it equal to
	 * unreadOpenIds.size(); either may be null.
	 */
	private Integer unreadCount;

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public Long getMessageId() {
		return messageId;
	}

	public void setUnreadOpenIds(List<Long> unreadOpenIds) {
		this.unreadOpenIds = unreadOpenIds;
	}

	public List<Long> getUnreadOpenIds() {
		return unreadOpenIds;
	}

	public void setUnreadCount(Integer unreadCount) {
		this.unreadCount = unreadCount;
	}

	public Integer getUnreadCount() {
		return unreadCount;
	}
}
