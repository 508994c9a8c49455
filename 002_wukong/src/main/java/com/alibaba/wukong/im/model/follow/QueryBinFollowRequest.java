/*
 * Request bean with the same four fields and string form as the other follow query requests:
 * openId, tag, a Long cursor and an Integer count. Nothing validates the values.
 */
package com.alibaba.wukong.im.model.follow;

import com.alibaba.wukong.core.base.ServiceRequest;

public class QueryBinFollowRequest extends ServiceRequest {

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
	 * Named setcount, not setCount; any code that sets the page size has to call this exact
	 * spelling.
	 */
	public void setcount(Integer count) {
		this.count = count;
	}

	public Integer getCount() {
		return count;
	}

	@Override
	public String toString() {
		// Order is fixed as openId, tag, cursor, count; for example
		// "openId=3&tag=0&cursor=100&count=10". A missing value prints as null.
		StringBuilder builder = new StringBuilder();
		builder.append("openId=").append(openId).append("&tag=").append(tag)
			.append("&cursor=").append(cursor).append("&count=").append(count);
		return builder.toString();
	}
}
