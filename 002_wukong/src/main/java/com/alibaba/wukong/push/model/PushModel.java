package com.alibaba.wukong.push.model;

/**
 * Message payload of a push; the Boolean flags are boxed, so null means unset rather than false.
 */
public class PushModel {

	/**
	 * A plain string. The tests send short text and look for it in the recorded push body.
	 */
	private String content;
	private Boolean toWeb;
	/**
	 * Boxed like the flags, so null means unset rather than 0.
	 */
	private Integer type;
	private Boolean persist;

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setToWeb(Boolean toWeb) {
		this.toWeb = toWeb;
	}

	public Boolean getToWeb() {
		return toWeb;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getType() {
		return type;
	}

	public void setPersist(Boolean persist) {
		this.persist = persist;
	}

	public Boolean getPersist() {
		return persist;
	}
}
