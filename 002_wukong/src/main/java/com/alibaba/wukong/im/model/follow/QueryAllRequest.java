/*
 * Paged query input with openId, tag, a Long cursor and an Integer page size count. toString
 * writes all four as key=value pairs joined by ampersands.
 */
package com.alibaba.wukong.im.model.follow;

import com.alibaba.wukong.core.base.ServiceRequest;

public class QueryAllRequest extends ServiceRequest {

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
	 * This setter is spelled setcount with a lower-case c, while the getter is getCount, so
	 * callers must use exactly this name.
	 */
	public void setcount(Integer count) {
		this.count = count;
	}

	public Integer getCount() {
		return count;
	}

	@Override
	public String toString() {
		// With openId=7, tag=1, no cursor and count=20, this yields
		// "openId=7&tag=1&cursor=null&count=20".
		StringBuilder builder = new StringBuilder();
		builder.append("openId=").append(openId).append("&tag=").append(tag)
			.append("&cursor=").append(cursor).append("&count=").append(count);
		return builder.toString();
	}
}
