/*
 * Notification settings for iOS: sound, time to live, badge increment, string parameters and alert
 * text. The fields are public and also have accessors. The time-to-live property is spelled
 * timeTolive here, so as JSON it does not share a key with the timeToLive of NotifyDataModel.
 */
package com.alibaba.wukong.push.model;

import java.util.Map;

public class IOSNotificationModel {

	public String sound;
	public Integer timeTolive;
	public Integer incrbadge;
	public Map<String, String> params;
	public String alertContent;
	public void setSound(String sound) {
		this.sound = sound;
	}
	public String getSound() {
		return sound;
	}
	public void setIncrbadge(Integer incrbadge) {
		this.incrbadge = incrbadge;
	}
	public Integer getIncrbadge() {
		return incrbadge;
	}
	public Map<String,String> getParams() {
		return params;
	}
	public void setParams(Map<String,String> params) {
		this.params = params;
	}
	public Integer getTimeTolive() {
		return timeTolive;
	}
	public void setTimeTolive(Integer timeTolive) {
		this.timeTolive = timeTolive;
	}
	public void setAlertContent(String alertContent) {
		this.alertContent = alertContent;
	}
	public String getAlertContent() {
		return alertContent;
	}
}
