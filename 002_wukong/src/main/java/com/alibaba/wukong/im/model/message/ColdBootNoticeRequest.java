/*
 * Builds the JSON request from openId to receiverId with a content string. fastjson writes the
 * three getters as body fields and by default leaves out any that are null; content is sent as
 * given.
 */
package com.alibaba.wukong.im.model.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

public class ColdBootNoticeRequest extends ServiceRequest {

	private Long openId;
	private Long receiverId;
	private String content;

	public void setOpenId(Long openId) {
		this.openId = openId;
	}

	public Long getOpenId() {
		return openId;
	}

	public void setReceiverId(Long receiverId) {
		this.receiverId = receiverId;
	}

	public Long getReceiverId() {
		return receiverId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
