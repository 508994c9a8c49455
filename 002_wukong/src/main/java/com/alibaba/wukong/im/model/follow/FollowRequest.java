/*
 * Holds two account ids, myOpenId and openId, plus a Long tag for a follow call. Its layout
 * matches UnfollowRequest, and toString returns fastjson JSON.
 */
package com.alibaba.wukong.im.model.follow;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

public class FollowRequest extends ServiceRequest {

	private Long myOpenId;
	private Long tag;
	private Long openId;

	public void setMyOpenId(Long myOpenId) {
		this.myOpenId = myOpenId;
	}

	public Long getMyOpenId() {
		return myOpenId;
	}

	public void setTag(Long tag) {
		this.tag = tag;
	}

	public Long getTag() {
		return tag;
	}

	public void setOpenId(Long openId) {
		this.openId = openId;
	}

	public Long getOpenId() {
		return openId;
	}

	@Override
	public String toString() {
		// Keys follow the getter names myOpenId, tag and openId, and null values are left out.
		return JSON.toJSONString(this);
	}
}
