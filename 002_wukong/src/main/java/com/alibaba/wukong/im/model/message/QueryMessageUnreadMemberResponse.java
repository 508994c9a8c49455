package com.alibaba.wukong.im.model.message;

import java.util.List;

/**
 * Response wrapper holding a list of MessageUnreadMemberModel. The list is kept by reference with
 * no copy or null check.
 */
public class QueryMessageUnreadMemberResponse {

	private List<MessageUnreadMemberModel> messageUnreadList;

	public void setMessageUnreadList(List<MessageUnreadMemberModel> messageUnreadList) {
		this.messageUnreadList = messageUnreadList;
	}

	public List<MessageUnreadMemberModel> getMessageUnreadList() {
		return messageUnreadList;
	}
}
