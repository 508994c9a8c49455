package com.alibaba.wukong.im.model.message;

/**
 * Message delivery counters: unReadCount, totalCount and receiveStatus, all Integer and nullable.
 */
public class MessageStatus {

	private Integer unReadCount;
	private Integer totalCount;
	/**
	 * Shown code never ties this value to UnreadMessageStatus; if one is stored here, use getValue
	 * to get the 0 to 2 number.
	 */
	private Integer receiveStatus;

	public void setUnReadCount(Integer unReadCount) {
		this.unReadCount = unReadCount;
	}

	public Integer getUnReadCount() {
		return unReadCount;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}

	public Integer getTotalCount() {
		return totalCount;
	}

	public void setReceiveStatus(Integer receiveStatus) {
		this.receiveStatus = receiveStatus;
	}

	public Integer getReceiveStatus() {
		return receiveStatus;
	}
}
