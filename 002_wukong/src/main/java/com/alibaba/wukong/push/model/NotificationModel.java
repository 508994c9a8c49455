/*
 * Groups one Android and one iOS notification model. Either can be left null, since nothing checks
 * them, and both are public fields as well as accessor properties.
 */
package com.alibaba.wukong.push.model;

public class NotificationModel {
	public AndroidNotificationModel androidModel;
	public IOSNotificationModel iosModel;
	public void setAndroidModel(AndroidNotificationModel androidModel) {
		this.androidModel = androidModel;
	}
	public AndroidNotificationModel getAndroidModel() {
		return androidModel;
	}
	public void setIosModel(IOSNotificationModel iosModel) {
		this.iosModel = iosModel;
	}
	public IOSNotificationModel getIosModel() {
		return iosModel;
	}
}
