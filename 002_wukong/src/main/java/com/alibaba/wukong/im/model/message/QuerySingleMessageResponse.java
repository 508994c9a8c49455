/*
 * Wraps the single Message that a query returns; it stays null until the reply fills it.
 */
package com.alibaba.wukong.im.model.message;

public class QuerySingleMessageResponse {

	private Message message;

	public void setMessage(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}
}
