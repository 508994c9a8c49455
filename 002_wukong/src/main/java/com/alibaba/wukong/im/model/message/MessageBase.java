/*
 * Request bean extending ServiceRequest with an acting openId, a target conversationId, an
 * extension map and an XpnPush value.
 */
package com.alibaba.wukong.im.model.message;

import com.alibaba.wukong.core.base.ServiceRequest;

import java.util.Map;

/**
 * It is the only ServiceRequest subclass among these beans that does not override toString, so it
 * keeps whatever ServiceRequest defines.
 */
public class MessageBase extends ServiceRequest {

	private Long openId;
	private String conversationId;
	private Map<String, String> extension;
	private XpnPush xpnParam;

	public void setOpenId(Long openId) {
		this.openId = openId;
	}

	public Long getOpenId() {
		return openId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setExtension(Map<String, String> extension) {
		this.extension = extension;
	}

	public Map<String, String> getExtension() {
		return extension;
	}

	public void setXpnParam(XpnPush xpnParam) {
		this.xpnParam = xpnParam;
	}

	public XpnPush getXpnParam() {
		return xpnParam;
	}
}
