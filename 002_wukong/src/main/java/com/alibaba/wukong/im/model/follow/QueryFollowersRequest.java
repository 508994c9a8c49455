package com.alibaba.wukong.im.model.follow;

import com.alibaba.wukong.core.base.ServiceRequest;

/**
 * Cursor-paged follower query carrying openId, tag, cursor and count. It shares its shape and
 * string form with QueryFollowingRequest and QueryAllRequest.
 */
public class QueryFollowersRequest extends ServiceRequest {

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
	 * The lower-case setcount is the only setter for count; a call to setCount would not compile.
	 */
	public void setcount(Integer count) {
		this.count = count;
	}

	public Integer getCount() {
		return count;
	}

	@Override
	public String toString() {
		// Values are appended without encoding. That is fine for Long and Integer, and a null
		// count gives "...&count=null", as in "openId=2&tag=5&cursor=0&count=null".
		StringBuilder builder = new StringBuilder();
		builder.append("openId=").append(openId).append("&tag=").append(tag)
			.append("&cursor=").append(cursor).append("&count=").append(count);
		return builder.toString();
	}
}
