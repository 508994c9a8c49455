package com.alibaba.wukong.im.model.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

import java.util.List;

/**
 * Request to remove messages, naming an openId and a list of Long message ids. toString emits
 * fastjson JSON.
 */
public class RemoveMessageRequest extends ServiceRequest {

	private Long openId;
	private List<Long> messageIds;

	public void setOpenId(Long openId) {
		this.openId = openId;
	}

	public Long getOpenId() {
		return openId;
	}

	public void setMessageIds(List<Long> messageIds) {
		this.messageIds = messageIds;
	}

	public List<Long> getMessageIds() {
		return messageIds;
	}

	@Override
	public String toString() {
		// The messageIds list is written as a JSON array, for example
		// {"messageIds":[1,2],"openId":9}; a null list is omitted by default.
		return JSON.toJSONString(this);
	}
}
