/*
 * Profile of one user as queries return it: id, nick, avatar, tag, extension map and a lastModify
 * value.
 */
package com.alibaba.wukong.im.model.user;

import java.util.Map;

/**
 * Every field is boxed, so any of them is null when the server leaves it out.
 */
public class UserProfile {

	private Long openId;
	private String nick;
	private String avatar;
	/**
	 * SynchUserRequest has no tag field, so this value comes from updateUserTag; in the test it is
	 * 7 for user 301.
	 */
	private Long tag;
	/**
	 * getExtension returns the stored map itself, so a caller editing it edits this profile's map.
	 */
	private Map<String, String> extension;
	private Long lastModify;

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

	public void setTag(Long tag) {
		this.tag = tag;
	}

	public Long getTag() {
		return tag;
	}

	public void setExtension(Map<String, String> extension) {
		this.extension = extension;
	}

	public Map<String, String> getExtension() {
		return extension;
	}

	public void setLastModify(Long lastModify) {
		this.lastModify = lastModify;
	}

	public Long getLastModify() {
		return lastModify;
	}
}
