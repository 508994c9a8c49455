/*
 * Contract for sending pushes by open id, by open id plus devices, or by device id. Each call
 * takes a request, a PushResponse the caller owns and a timeout, returns whether the push
 * succeeded, and may throw RequestException or ServiceException.
 */
package com.alibaba.wukong.push.api;

import com.alibaba.wukong.core.base.RequestException;
import com.alibaba.wukong.core.base.ServiceException;
import com.alibaba.wukong.push.model.DeviceIdPushRequest;
import com.alibaba.wukong.push.model.OpenIdDevicesPushRequest;
import com.alibaba.wukong.push.model.OpenIdPushRequest;
import com.alibaba.wukong.push.model.PushResponse;

public interface WuKongPushClient {
	public boolean openIdsPush(OpenIdPushRequest oiPushrequest,PushResponse pushResponse,int timeout) throws RequestException, ServiceException ;
	public boolean openIdDevicesPush(OpenIdDevicesPushRequest oiDpushrequest,PushResponse pushResponse,int timeout) throws RequestException, ServiceException;
	public boolean deviceIdsPush(DeviceIdPushRequest deviceIdPushRequest,PushResponse pushResponse,int timeout) throws RequestException, ServiceException;

}
