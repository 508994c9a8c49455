/*
 * Asks, as openId, for the status of the listed members on one message; toString renders the bean
 * as JSON through fastjson.
 */
package com.alibaba.wukong.im.model.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

import java.util.List;

public class QueryMemberStatusByMessageIdRequest extends ServiceRequest {

	private Long openId;
	private Long messageId;
	/**
	 * The members to check. In the test, listing 902 and 903 yields one status entry for each of
	 * them.
	 */
	private List<Long> openIds;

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

	public void setOpenIds(List<Long> openIds) {
		this.openIds = openIds;
	}

	public List<Long> getOpenIds() {
		return openIds;
	}

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
