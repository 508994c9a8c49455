/*
 * Request holding a pusher id, one openId, that user's deviceIds, and the payload and notification
 * models; toString gives fastjson's JSON with null fields left out.
 */
package com.alibaba.wukong.push.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

import java.util.List;

/**
 * Push to the devices of one user, sent as JSON through PushRequestParams.
 */
public class OpenIdDevicesPushRequest extends ServiceRequest {

	private Long pusher;
	private Long openId;
	/**
	 * In the test, openId 1204 with devices d4a and d4b yields one push record per device, both
	 * under the pushMessageId of the single response.
	 */
	private List<String> deviceIds;
	private PushModel pushModel;
	/**
	 * In the test, this model's androidModel alertContent marks the pushes that are checked, while
	 * pushModel carries the content text.
	 */
	private NotificationModel notificationModel;

	public void setPusher(Long pusher) {
		this.pusher = pusher;
	}

	public Long getPusher() {
		return pusher;
	}

	public void setOpenId(Long openId) {
		this.openId = openId;
	}

	public Long getOpenId() {
		return openId;
	}

	public void setDeviceIds(List<String> deviceIds) {
		this.deviceIds = deviceIds;
	}

	public List<String> getDeviceIds() {
		return deviceIds;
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

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
