package com.alibaba.wukong.im.model.follow;

import com.alibaba.wukong.core.base.ServiceRequest;

/**
 * Cursor-paged query input for followed accounts, with openId, tag, cursor and count. toString
 * serializes it as an ampersand-joined parameter string rather than JSON.
 */
public class QueryFollowingRequest extends ServiceRequest {

	private Long openId;
	private Long tag;
	private Long cursor;
	private Integer count;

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

	public void setCursor(Long cursor) {
		this.cursor = cursor;
	}

	public Long getCursor() {
		return cursor;
	}

	/**
	 * The setter keeps the odd spelling setcount, so it must be called by that exact name.
	 */
	public void setcount(Integer count) {
		this.count = count;
	}

	public Integer getCount() {
		return count;
	}

	@Override
	public String toString() {
		// For openId=8, tag=2, cursor=50 and count=30, the result is
		// "openId=8&tag=2&cursor=50&count=30"; each unset field shows as null.
		StringBuilder builder = new StringBuilder();
		builder.append("openId=").append(openId).append("&tag=").append(tag)
			.append("&cursor=").append(cursor).append("&count=").append(count);
		return builder.toString();
	}
}
