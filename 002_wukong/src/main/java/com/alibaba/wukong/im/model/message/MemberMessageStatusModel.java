/*
 * Pairs one member's openId with that member's status for a message; both are boxed, so either is
 * null when absent.
 */
package com.alibaba.wukong.im.model.message;

public class MemberMessageStatusModel {

	private Long openId;
	private Integer status;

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
}
