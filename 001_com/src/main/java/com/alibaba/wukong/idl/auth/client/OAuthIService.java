/*
 * Declares the authentication RPC calls, each completed through a RequestHandler typed to its
 * reply. login, loginWithToken, refreshToken, loginBySms and alogin answer with an OAuthModel,
 * while sendLoginSms and kick answer with Void. Six of the seven calls carry NoAuth and
 * AntRpcCache; kick carries neither.
 */
package com.alibaba.wukong.idl.auth.client;

import com.alibaba.wukong.idl.auth.models.AdvancedLoginModel;
import com.alibaba.wukong.idl.auth.models.LoginModel;
import com.alibaba.wukong.idl.auth.models.OAuthModel;
import com.alibaba.wukong.idl.auth.models.RefreshTokenModel;
import com.alibaba.wukong.idl.auth.models.SmsRequestModel;
import com.alibaba.wukong.idl.auth.models.TokenLoginModel;
import com.selrovel.idl.AntRpcCache;
import com.selrovel.idl.NoAuth;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

public interface OAuthIService extends SClient {
    @NoAuth
    @AntRpcCache
    public void login(LoginModel request, RequestHandler<OAuthModel> handler);

    @NoAuth
    @AntRpcCache
    public void loginWithToken(TokenLoginModel request, RequestHandler<OAuthModel> handler);

    @NoAuth
    @AntRpcCache
    public void refreshToken(RefreshTokenModel request, RequestHandler<OAuthModel> handler);

    /**
     * Both SMS calls take the same SmsRequestModel type.
     */
    @NoAuth
    @AntRpcCache
    public void sendLoginSms(SmsRequestModel request, RequestHandler<Void> handler);

    @NoAuth
    @AntRpcCache
    public void loginBySms(SmsRequestModel request, RequestHandler<OAuthModel> handler);

    /**
     * Takes plain arguments rather than a model. Its openId is an Integer, while the models use
     * Long.
     */
    public void kick(Integer openId, String oneserverId, RequestHandler<Void> handler);

    @NoAuth
    @AntRpcCache
    public void alogin(AdvancedLoginModel request, RequestHandler<OAuthModel> handler);
}
