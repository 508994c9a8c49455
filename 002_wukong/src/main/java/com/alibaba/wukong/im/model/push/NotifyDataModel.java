/*
 * Plain data holder for a notification: alert text, badge count, string parameters, sound and time
 * to live. The fields are public as well as exposed through accessors, so code may read or write
 * them either way. Nothing is checked or defaulted, and each value stays null until it is set.
 */
package com.alibaba.wukong.im.model.push;

import java.util.Map;

public class NotifyDataModel {
	
	public String  alertContent;
	public Integer badge;
	public Map<String, String> params;
	public String  sound;
	public Integer timeToLive;
	public void setAlertContent(String alertContent) {
		this.alertContent = alertContent;
	}
	public String getAlertContent() {
		return alertContent;
	}
	public void setBadge(Integer badge) {
		this.badge = badge;
	}
	public Integer getBadge() {
		return badge;
	}
	public void setParams(Map<String, String> params) {
		this.params = params;
	}
	public Map<String, String> getParams() {
		return params;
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


}
