/*
 * Sends push requests through a ClientProxy and turns its ServiceResponse into a boolean result.
 * Each of the three push methods passes its request and timeout to the proxy. On success it parses
 * the response data as JSON into a PushResponse and copies the message id into the caller's
 * object; on failure it logs the error code and message through the LogProcess base. A null
 * response yields false with nothing logged or copied.
 */
package com.alibaba.wukong.push.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.RequestException;
import com.alibaba.wukong.core.base.ServiceException;
import com.alibaba.wukong.core.base.ServiceResponse;
import com.alibaba.wukong.core.client.ClientProxy;
import com.alibaba.wukong.core.log.LogHandler;
import com.alibaba.wukong.core.log.LogProcess;
import com.alibaba.wukong.push.model.DeviceIdPushRequest;
import com.alibaba.wukong.push.model.OpenIdDevicesPushRequest;
import com.alibaba.wukong.push.model.OpenIdPushRequest;
import com.alibaba.wukong.push.model.PushResponse;

public class WuKongPushClientImpl extends LogProcess implements WuKongPushClient {
	/**
	 * Built once in the constructor and shared by all three push methods; it holds the app key,
	 * secret, URL and the PushRequestParams table.
	 */
	private ClientProxy mClientProxy;

	/**
	 * Passes 2 as the proxy's last argument, the slot the other constructor fills with
	 * connType.
	 */
	public WuKongPushClientImpl(String appKey, String appSecret,
			String requestUrl,LogHandler logEventHandler) {
		super(logEventHandler);
		mClientProxy = new ClientProxy(appKey, appSecret, requestUrl,
				new PushRequestParams(),
				2);
		mClientProxy.setLogEventHandler(logEventHandler);

	}

	/**
	 * Same as the other constructor except that the caller chooses connType.
	 */
	public WuKongPushClientImpl(String appKey, String appSecret,
			String requestUrl,LogHandler logEventHandler, int connType) {
		super(logEventHandler);
		mClientProxy = new ClientProxy(appKey, appSecret, requestUrl,
				new PushRequestParams(), connType);
		mClientProxy.setLogEventHandler(logEventHandler);
	}

	@Override
	public boolean openIdsPush(OpenIdPushRequest openIdPushrequest,
			PushResponse pushResponse,int timeout) throws RequestException, ServiceException {
		// Stays false when the proxy returns null, so the caller sees failure without a log line.
		boolean ret = false;
		ServiceResponse response = mClientProxy.process(openIdPushrequest,timeout);
		if(null != response){
			ret = response.getSuccess();
			if (false == ret) {
				errorLog("WuKongPushClientImpl openIdPush error code = :"
						+ response.getErrorCode() + ",error result :"
						+ response.getErrorMessage());
			} else {
				PushResponse result;
				// Only pushMessageId is copied: for data {"pushMessageId":"m1"} the caller's
				// pushResponse then returns m1. Exceptions thrown by process propagate unchanged.
				result= JSON.parseObject(response.getData(),
						PushResponse.class);
				pushResponse.setPushMessageId(result.getPushMessageId());
			}
		}
		return ret;
	}

	@Override
	public boolean openIdDevicesPush(OpenIdDevicesPushRequest oiDpushrequest,
			PushResponse pushResponse,int timeout) throws RequestException, ServiceException {
		boolean ret = false;
		// Same flow as openIdsPush, logged under the openIdDevicePush label.
		ServiceResponse response = mClientProxy.process(oiDpushrequest,timeout);
		if(null != response){
			ret = response.getSuccess();
			if (false == ret) {
				errorLog("WuKongPushClientImpl openIdDevicePush error code = :"
						+ response.getErrorCode() + ",error result :"
						+ response.getErrorMessage());
			} else {
				PushResponse result = JSON.parseObject(
						response.getData(), PushResponse.class);
				pushResponse.setPushMessageId(result.getPushMessageId());
			}
		}
		return ret;
	}

	@Override
	public boolean deviceIdsPush(DeviceIdPushRequest deviceIdPushRequest,
			PushResponse pushResponse,int timeout) throws RequestException, ServiceException  {

		boolean ret = false;
		// Same flow again; this error log has no class name prefix.
		ServiceResponse response = mClientProxy.process(deviceIdPushRequest,timeout);
		if(null != response){
			ret = response.getSuccess();
			if (false == ret) {
				errorLog("deviceIdsPush error code = :"
						+ response.getErrorCode() + ",error result :"
						+ response.getErrorMessage());
			} else {
				PushResponse result = JSON.parseObject(
						response.getData(), PushResponse.class);
				pushResponse.setPushMessageId(result.getPushMessageId());
			}
		}
		return ret;
	}
}
