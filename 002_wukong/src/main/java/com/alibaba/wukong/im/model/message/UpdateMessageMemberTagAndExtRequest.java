/*
 * Sets openId's own tag and extension map on one message; toString renders the bean as JSON
 * through fastjson.
 */
package com.alibaba.wukong.im.model.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

import java.util.Map;

public class UpdateMessageMemberTagAndExtRequest extends ServiceRequest {

	private Long openId;
	private Long messageId;
	/**
	 * This tag is an Integer, while UpdateUserTagRequest uses a Long, so values need converting
	 * between the two.
	 */
	private Integer tag;
	/**
	 * In the test, tag 4 and {s=1} sent by member 802 come back as memberTag and memberExtension
	 * when 802 reads the message.
	 */
	private Map<String, String> extension;

	public void setOpenId(Long openId) {
		this.openId = openId;
	}

	public Long getOpenId() {
		return openId;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public Long getMessageId() {
		return messageId;
	}

	public void setTag(Integer tag) {
		this.tag = tag;
	}

	public Integer getTag() {
		return tag;
	}

	public void setExtension(Map<String, String> extension) {
		this.extension = extension;
	}

	public Map<String, String> getExtension() {
		return extension;
	}

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
