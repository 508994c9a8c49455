/*
 * Sets a Long tag on the user openId; toString renders the pair as JSON through fastjson.
 */
package com.alibaba.wukong.im.model.user;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

public class UpdateUserTagRequest extends ServiceRequest {

	private Long openId;
	/**
	 * The test sets tag 7 on user 301, and queryUser then reports 7.
	 */
	private Long tag;

	public void setOpenId(Long openId) {
		this.openId = openId;
	}

	public Long getOpenId() {
		return openId;
	}

	public void setTag(Long tag) {
		this.tag = tag;
	}

	public Long getTag() {
		return tag;
	}

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
