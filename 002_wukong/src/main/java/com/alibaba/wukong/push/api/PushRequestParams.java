/*
 * Lookup table from a push request's fully qualified class name to its RequestParams. A static
 * block fills it once, when the class loads, with one entry each for OpenIdPushRequest,
 * OpenIdDevicesPushRequest and DeviceIdPushRequest; getRequestParams only reads it.
 */
package com.alibaba.wukong.push.api;

import com.alibaba.wukong.core.base.IRequestParams;
import com.alibaba.wukong.core.base.RequestParams;
import com.alibaba.wukong.push.model.DeviceIdPushRequest;
import com.alibaba.wukong.push.model.OpenIdDevicesPushRequest;
import com.alibaba.wukong.push.model.OpenIdPushRequest;

import java.util.HashMap;

public class PushRequestParams implements IRequestParams
{
	private static final String PATH_OPENID_PUSH_MESSAGE = "/v1/push/message/users";
	private static final String PATH_OPENID_DEVICE_PUSH_MESSAGE = "/v1/push/message/user/devices";
	private static final String PATH_DEVICE_PUSH_MESSAGE = "/v1/push/message/devices";

	/**
	 * Static, so every instance shares it; keys are Class.getName values, so a subclass of a
	 * registered request finds no entry.
	 */
	private static HashMap<String,RequestParams> paramsMap = new HashMap<String,RequestParams>();

	static
	{
	// All three entries share the JSON content type and the third argument 2, differing only in
	// path.
	paramsMap.put(OpenIdPushRequest.class.getName(), 
					new RequestParams(
							PushRequestParams.PATH_OPENID_PUSH_MESSAGE,
							"application/json;charset=utf-8",
							2
							));
	paramsMap.put(OpenIdDevicesPushRequest.class.getName(), 
			new RequestParams(
					PushRequestParams.PATH_OPENID_DEVICE_PUSH_MESSAGE,
					"application/json;charset=utf-8",
					2
					));
	
	paramsMap.put(DeviceIdPushRequest.class.getName(), 
			new RequestParams(
					PushRequestParams.PATH_DEVICE_PUSH_MESSAGE,
					"application/json;charset=utf-8",
					2
					));
	
	}
	/**
	 * Returns null for any name not registered above, such as the QuerySingleUserRequest class
	 * name.
	 */
	@Override
	public RequestParams getRequestParams(String className) {
		return paramsMap.get(className);
	}

	

}
