/*
 * Mutable bean holding the title, alert text, sound, time-to-live and string params of an Android
 * notification.
 */
package com.alibaba.wukong.push.model;

import java.util.Map;

/**
 * Android notification fields; null when unset.
 */
public class AndroidNotificationModel {

	private String title;
	/**
	 * The push test sets only this field, to hey, under notificationModel.androidModel, and then
	 * picks out the pushes whose body contains it.
	 */
	private String alertContent;
	private String sound;
	private Integer timeToLive;
	/**
	 * Stored by reference rather than copied, so later edits to the map that was passed in change
	 * this model too.
	 */
	private Map<String, String> params;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setAlertContent(String alertContent) {
		this.alertContent = alertContent;
	}

	public String getAlertContent() {
		return alertContent;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public String getSound() {
		return sound;
	}

	public void setTimeToLive(Integer timeToLive) {
		this.timeToLive = timeToLive;
	}

	public Integer getTimeToLive() {
		return timeToLive;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public Map<String, String> getParams() {
		return params;
	}
}
