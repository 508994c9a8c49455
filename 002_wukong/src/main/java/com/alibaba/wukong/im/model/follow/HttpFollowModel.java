/*
 * A follow record with an openId, an Integer status, a Long tag, a Long lastModify and an Integer
 * intend. It has no logic; FollowResponse holds one of them and QueryFollowResponse holds a list.
 */
package com.alibaba.wukong.im.model.follow;

public class HttpFollowModel {
	private Long openId;
	private Integer status;
	private Long tag;
	private Long lastModify;
	private Integer intend;

	public void setOpenId(Long openId) {
		this.openId = openId;
	}

	public Long getOpenId() {
		return openId;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getStatus() {
		return status;
	}

	public void setTag(Long tag) {
		this.tag = tag;
	}

	public Long getTag() {
		return tag;
	}

	public void setLastModify(Long lastModify) {
		this.lastModify = lastModify;
	}

	public Long getLastModify() {
		return lastModify;
	}

	public void setIntend(Integer intend) {
		this.intend = intend;
	}

	public Integer getIntend() {
		return intend;
	}
}
