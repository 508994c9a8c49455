/*
 * Single user query request keyed by one openId; toString gives openId=42 for id 42, or
 * openId=null when unset.
 */
package com.alibaba.wukong.im.model.user;

import com.alibaba.wukong.core.base.ServiceRequest;

public class QuerySingleUserRequest extends ServiceRequest {
	private Long openId;
	public void setOpenId(Long openId) {
		this.openId = openId;
	}
	public Long getOpenId() {
		return openId;
	}
	@Override
	public String toString() {
		return "openId="+openId;
	}
}
