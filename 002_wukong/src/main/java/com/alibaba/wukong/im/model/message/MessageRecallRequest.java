/*
 * Request naming the message that openId recalls; toString renders it as JSON through fastjson.
 */
package com.alibaba.wukong.im.model.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

public class MessageRecallRequest extends ServiceRequest {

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
		// fastjson skips null fields by default, so with only openId 801 set this yields
		// {"openId":801}.
		return JSON.toJSONString(this);
	}
}
