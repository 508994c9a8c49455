/*
 * Push request addressed by a list of open ids, sent by a pusher id, with a PushModel and a
 * NotificationModel. It is the request openIdsPush takes, and PushRequestParams maps its class
 * name to the users push path; toString renders it as JSON through fastjson.
 */
package com.alibaba.wukong.push.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

import java.util.List;

public class OpenIdPushRequest extends ServiceRequest {
	private Long pusher;
	private List<Long> openIds;
	private PushModel pushModel;
	private NotificationModel notificationModel;
	public void setPusher(Long pusher) {
		this.pusher = pusher;
	}
	public Long getPusher() {
		return pusher;
	}
	public void setOpenIds(List<Long> openIds) {
		this.openIds = openIds;
	}
	public List<Long> getOpenIds() {
		return openIds;
	}
	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
	public void setPushModel(PushModel pushModel) {
		this.pushModel = pushModel;
	}
	public PushModel getPushModel() {
		return pushModel;
	}
	public void setNotificationModel(NotificationModel notificationModel) {
		this.notificationModel = notificationModel;
	}
	public NotificationModel getNotificationModel() {
		return notificationModel;
	}

}
