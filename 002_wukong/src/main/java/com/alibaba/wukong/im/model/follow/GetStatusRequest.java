/*
 * Carries the two account ids and the tag whose follow status is asked for. toString renders them
 * as a query-style string instead of JSON.
 */
package com.alibaba.wukong.im.model.follow;

import com.alibaba.wukong.core.base.ServiceRequest;

public class GetStatusRequest extends ServiceRequest {

	/**
	 * These fields have package access, not private, so classes in this package can read them
	 * without the getters.
	 */
	Long myOpenId;
	Long tag;
	Long peerOpenId;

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

	public void setPeerOpenId(Long peerOpenId) {
		this.peerOpenId = peerOpenId;
	}

	public Long getPeerOpenId() {
		return peerOpenId;
	}

	@Override
	public String toString() {
		// For myOpenId=5, no tag and peerOpenId=9, this gives "myOpenId=5&tag=null&peerOpenId=9";
		// null values are written as the literal text null.
		StringBuilder builder = new StringBuilder();
		builder.append("myOpenId=").append(myOpenId).append("&tag=").append(tag)
			.append("&peerOpenId=").append(peerOpenId);
		return builder.toString();
	}
}
