package com.alibaba.wukong.im.model.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

import java.util.List;

public class RemoveMessageRequest extends ServiceRequest {

	private Long openId;
	private List<Long> messsgIds;

	public void setOpenId(Long openId) {
		this.openId = openId;
	}

	public Long getOpenId() {
		return openId;
	}

	public void setMessageIds(List<Long> messsgIds) {
		this.messsgIds = messsgIds;
	}

	/**
	 * The JSON key comes from this getter, messageIds, not from the misspelled field name.
	 */
	public List<Long> getMessageIds() {
		return messsgIds;
	}

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
