/*
 * Mutable holder for push settings: a badge increment, alert text, an xpnOff flag and string
 * parameters, each set and read through its own accessor with no checks.
 */
package com.alibaba.wukong.im.model.message;

import java.util.HashMap;

public class XpnPush {
	private Integer incrbadge;
	private String alertContent;
	private Integer xpnOff;
	private HashMap<String,String> params;
	public void setIncrbadge(Integer incrbadge) {
		this.incrbadge = incrbadge;
	}
	public Integer getIncrbadge() {
		return incrbadge;
	}
	/**
	 * Writes alertContent, the field getAlertContent returns.
	 */
	public void setAertContent(String alertContent) {
		this.alertContent = alertContent;
	}
	public String getAlertContent() {
		return alertContent;
	}
	public void setXpnOff(Integer xpnOff) {
		this.xpnOff = xpnOff;
	}
	public Integer getXpnOff() {
		return xpnOff;
	}
	public void setParams(HashMap<String,String> params) {
		this.params = params;
	}
	public HashMap<String,String> getParams() {
		return params;
	}
	
}
