/*
 * Holds the message list of a conversation query; the test finds the newest message at index 0.
 */
package com.alibaba.wukong.im.model.message;

import java.util.List;

public class QueryConversationMessageResponse {

	private List<Message> messageList;

	public void setMessageList(List<Message> messageList) {
		this.messageList = messageList;
	}

	public List<Message> getMessageList() {
		return messageList;
	}
}
