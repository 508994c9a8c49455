/*
 * Bean extending ServiceRequest that carries a user's nick, avatar and extension map, keyed by
 * openId.
 */
package com.alibaba.wukong.im.model.user;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

import java.util.Map;

/**
 * Creates or updates the profile of openId; toString emits JSON of the non-null fields.
 */
public class SynchUserRequest extends ServiceRequest {

	private Long openId;
	/**
	 * The test sends only openId and nick, so avatar and extension stay null in those requests.
	 */
	private String nick;
	private String avatar;
	/**
	 * setExtension stores the caller's map itself, so changes made to that map before
	 * serialization appear in toString's output.
	 */
	private Map<String, String> extension;

	public void setOpenId(Long openId) {
		this.openId = openId;
	}

	public Long getOpenId() {
		return openId;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getNick() {
		return nick;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAvatar() {
		return avatar;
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
