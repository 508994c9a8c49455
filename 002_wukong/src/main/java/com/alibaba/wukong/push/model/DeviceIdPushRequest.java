/*
 * Push request addressed by device id strings, sent by a pusher id, with a PushModel held in
 * msgModel and a NotificationModel. toString serializes it through fastjson, where the push
 * model's key is msgModel rather than the pushModel key that OpenIdPushRequest uses.
 */
package com.alibaba.wukong.push.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

import java.util.List;

public class DeviceIdPushRequest extends ServiceRequest {
	private Long pusher;
	private List<String> deviceIds;
	private PushModel msgModel;
	private NotificationModel notificationModel;
	public void setPusher(Long pusher) {
		this.pusher = pusher;
	}
	public Long getPusher() {
		return pusher;
	}
	public void setDeviceIds(List<String> deviceIds) {
		this.deviceIds = deviceIds;
	}
	public List<String> getDeviceIds() {
		return deviceIds;
	}
	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
	public void setMsgModel(PushModel msgModel) {
		this.msgModel = msgModel;
	}
	public PushModel getMsgModel() {
		return msgModel;
	}
	public void setNotificationModel(NotificationModel notificationModel) {
		this.notificationModel = notificationModel;
	}
	public NotificationModel getNotificationModel() {
		return notificationModel;
	}
		
}
