/*
 * Request for pushing to one receiver, carrying the receiver id plus a notification model and a
 * push data model; it extends ServiceRequest and renders itself as JSON.
 */
package com.alibaba.wukong.im.model.push;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

public class SingleUserMessagePushRequest extends ServiceRequest {
	private Long receiverId;
	private NotifyDataModel notifyModel;
	private PushDataModel pushModel;
	
	public void setNotifyModel(NotifyDataModel notifyModel) {
		this.notifyModel = notifyModel;
	}
	
	public NotifyDataModel getNotifyModel() {
		return notifyModel;
	}
	
	public void setPushModel(PushDataModel pushModel) {
		this.pushModel = pushModel;
	}
	
	public PushDataModel getPushModel() {
		return pushModel;
	}
	
	public void setReceiverId(Long receiverId) {
		this.receiverId = receiverId;
	}
	
	public Long getReceiverId() {
		return receiverId;
	}
	
	/**
	 * fastjson builds the output from the getters, so the two models appear as nested JSON
	 * objects.
	 */
	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}

}
