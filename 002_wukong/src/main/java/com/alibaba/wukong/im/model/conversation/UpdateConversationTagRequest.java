/*
 * Holds one conversation-tag update: an account openId, a conversation id and an Integer tag.
 * Callers fill it through setters, and toString turns it into JSON.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

public class UpdateConversationTagRequest extends ServiceRequest {
	private Long openId;
	private String conversationId;
	private Integer tag;

	public void setOpenId(Long openId) {
		this.openId = openId;
	}

	public Long getOpenId() {
		return openId;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public Integer getTag() {
		return tag;
	}

	public void setTag(Integer tag) {
		this.tag = tag;
	}

	@Override
	public String toString() {
		// fastjson reads the public getters, so the keys are openId, conversationId and tag, and
		// fields left null are omitted by default.
		return JSON.toJSONString(this);
	}
}
