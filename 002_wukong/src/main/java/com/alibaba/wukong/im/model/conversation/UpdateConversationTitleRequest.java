/*
 * Holds a conversation title change: the account openId, the conversation id, the title to apply
 * and a free message string. All four fields start null until their setters are called.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

public class UpdateConversationTitleRequest extends ServiceRequest {

	private Long openId;
	private String conversationId;
	private String newTitle;
	private String message;

	public void setOpenId(Long openId) {
		this.openId = openId;
	}

	public Long getOpenId() {
		return openId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setNewTitle(String newTitle) {
		this.newTitle = newTitle;
	}

	public String getNewTitle() {
		return newTitle;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// fastjson builds the output from the getters and drops null fields by default, so an
		// unset message does not appear in the JSON at all.
		return JSON.toJSONString(this);
	}
}
