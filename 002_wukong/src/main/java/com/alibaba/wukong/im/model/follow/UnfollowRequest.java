/*
 * Holds myOpenId, openId and a Long tag for an unfollow call, with the same fields as
 * FollowRequest. toString returns fastjson JSON.
 */
package com.alibaba.wukong.im.model.follow;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

public class UnfollowRequest extends ServiceRequest {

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
		// The getters define the JSON keys, and null fields are dropped by default.
		return JSON.toJSONString(this);
	}
}
