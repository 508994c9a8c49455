/*
 * Builds the auth request models for token login, account login, token refresh, SMS and signed
 * login. Each builder copies fields from its parameter object and adds the app key from WKManager
 * and a device id from DeviceIdHelper for the given context. parseIntOrZero is a lenient number
 * parser that never throws.
 */
package com.alibaba.wukong.auth;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.idl.auth.models.AdvancedLoginModel;
import com.alibaba.wukong.idl.auth.models.LoginModel;
import com.alibaba.wukong.idl.auth.models.RefreshTokenModel;
import com.alibaba.wukong.idl.auth.models.SmsRequestModel;
import com.alibaba.wukong.idl.auth.models.TokenLoginModel;

public class RequestModelBuilder {
    public static TokenLoginModel buildTokenLoginModel(LoginParam param, Context context) {
        TokenLoginModel model = new TokenLoginModel();
        // Only domain and secretToken come from the parameter; app key and device id depend on the
        // context.
        model.domain = param.domain;
        model.appKey = WKManager.getAppKey(context);
        model.secretToken = param.secretToken;
        // Every builder except buildRefreshTokenModel passes true as the second argument of
        // getDeviceId.
        model.deviceId=DeviceIdHelper.getDeviceId(context, true);
        return model;
    }

    public static LoginModel buildLoginModel(AuthParam param, Context context, boolean isReg) {
        LoginModel model = new LoginModel();
        model.org = param.org;
        model.domain = param.domain;
        model.openId = param.openId;
        model.openSecret = param.openSecret;
        model.appKey = WKManager.getAppKey(context);
        model.appSecret = param.appSecret;
        model.deviceId=DeviceIdHelper.getDeviceId(context, true);
        model.withRegister = isReg;
        return model;
    }

    public static RefreshTokenModel buildRefreshTokenModel(String refreshToken, Context context) {
        RefreshTokenModel model = new RefreshTokenModel();
        model.refreshToken = refreshToken;
        model.appKey = WKManager.getAppKey(context);
        // Unlike the other builders, this calls the one-argument getDeviceId.
        model.deviceId = DeviceIdHelper.getDeviceId(context);
        return model;
    }

    public static SmsRequestModel buildSmsRequestModel(SmsParam param, Context context) {
        SmsRequestModel model = new SmsRequestModel();
        model.org = param.org;
        model.domain = param.domain;
        model.appKey = WKManager.getAppKey(context);
        model.appSecret = param.appSecret;
        model.code = param.code;
        model.mobile = param.mobile;
        model.deviceId=DeviceIdHelper.getDeviceId(context, true);
        return model;
    }

    public static AdvancedLoginModel buildAdvancedLoginModel(ALoginParam param, Context context) {
        // nonce, timestamp and signature are copied as given; nothing here computes or checks the
        // signature.
        AdvancedLoginModel model = new AdvancedLoginModel();
        model.domain = param.domain;
        model.openId = param.openId;
        model.nonce = param.nonce;
        model.timestamp = param.timestamp;
        model.appKey = WKManager.getAppKey(context);
        model.signature = param.signature;
        model.deviceId=DeviceIdHelper.getDeviceId(context, true);
        return model;
    }

    /**
     * Returns 0 for null or empty text and for anything Integer.parseInt rejects: "42" gives 42,
     * while "4x" and "3000000000", which overflows an int, both give 0.
     */
    public static int parseIntOrZero(String text) {
        if (TextUtils.isEmpty(text)) return 0;
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }
}
