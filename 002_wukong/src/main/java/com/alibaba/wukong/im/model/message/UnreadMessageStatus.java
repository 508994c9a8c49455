package com.alibaba.wukong.im.model.message;

/**
 * Read states paired with the fixed ints 0, 1 and 2, which getValue returns.
 */
public enum UnreadMessageStatus {
	Unreach(0), Reached_Unread(1), Reached_Read(2);
	private final int value;

	UnreadMessageStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
