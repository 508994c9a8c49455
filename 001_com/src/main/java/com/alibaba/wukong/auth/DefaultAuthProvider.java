/*
 * Manages the client's sign-in session. The four RPC logins and restoreSession each obtain an
 * access token, and applyToken passes it to LWP.tokenChanged to subscribe the connection. The
 * subscription reply decides the outcome: OK marks the session ONLINE and broadcasts LOGIN when
 * state was not yet SUCCESS. A failure either starts refreshToken2 or logs out, except that an
 * autoLogin failure other than UNAUTHORIZED keeps an OFFLINE session. The state field, the
 * refreshing flag, the shared authInfo object and the cached accessToken are updated from
 * callbacks, while login start, refresh start, logout and autoLogin run under the instance
 * monitor. A refresh reads its refresh token from AuthPreferences, so login, restore and refresh
 * save the new token before subscribing.
 */
package com.alibaba.wukong.auth;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.base.RPCRequestHandler;
import com.alibaba.wukong.idl.auth.client.OAuthIService;
import com.alibaba.wukong.idl.auth.models.OAuthModel;
import com.alibaba.wukong.idl.setting.models.CloudSettingModel;
import com.alibaba.wukong.idl.setting.models.CloudSettingPushModel;
import com.alibaba.wukong.idl.setting.models.RegisterModel;
import com.alibaba.wukong.settings.CloudSetting;
import com.alibaba.wukong.settings.CloudSettingImpl;
import com.alibaba.wukong.settings.CloudSettingPref;
import com.selrovel.idl.client.ServiceFactory;
import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Response;

import java.util.ArrayList;

public class DefaultAuthProvider {

    /**
     * Shared mutable user record. Logins write domain, nickname or mobile into it before the RPC,
     * replies add openId and status, and clear() wipes it on failure or logout; getAuthInfo hands
     * out this same object.
     */
    private AuthInfoImpl authInfo;
    /**
     * Read without the lock by the in-flight checks and by isLogin. SUCCESS also covers an OFFLINE
     * session, so isLogin does not mean the connection is up.
     */
    private volatile AuthState state = AuthState.UNKNOWN;
    /**
     * Cleared when the refresh fails, when the subscription of its new token is answered, or when
     * there is no refresh token to send.
     */
    private volatile boolean refreshing = false;
    private Context mContext;
    /**
     * In-memory copy of the current access token. Login, restore and refresh set it, and
     * getAccessToken fills it from AuthPreferences when it is empty.
     */
    private String accessToken;

    public DefaultAuthProvider(Context context) {
        this.mContext = context;
        this.authInfo = new AuthInfoImpl();
        // Preferences must be initialised with the context before loadUser. If nothing is stored
        // or loading throws, the fresh empty AuthInfoImpl stays and state remains UNKNOWN.
        AuthPreferences.getInstance().init(mContext);
        try {
            AuthInfoImpl info = AuthPreferences.getInstance().loadUser();
            if (info != null) {
                this.authInfo = info;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 企业自建用户登陆
     * @param param 企业用户参数
     */
    public void login(LoginParam param, final Callback<AuthInfo> cb) {
        Log.v("DefaultAuthProvider", "login start ...");
        // A second login while state is LOGINING fails at once with code 100, before any
        // validation; the other login methods repeat this check.
        if (state == AuthState.LOGINING) {
            Log.v("DefaultAuthProvider", "login is running");
            CallbackUtils.onException(cb, "100", "TRYING_ERR, login is running");
            return;
        }

        // Validation messages start with a space, so a missing domain yields code 101002 with
        // reason "PARAMETER_ERR domain is empty".
        String err = validateLoginParam(param);
        if (err != null) {
            CallbackUtils.onException(cb, "101002", "PARAMETER_ERR" + err);
            return;
        }

        // Marking LOGINING and filling authInfo happen under the instance lock. The reply arrives
        // later through LoginCallback, which stores openId and the token and then subscribes.
        synchronized (this) {
            state = AuthState.LOGINING;
            authInfo.domain = param.domain;
            authInfo.nickname = param.nickname;
            // Replies to this request are forwarded to a LoginCallback that wraps cb.
            RPCRequestHandler<OAuthModel, OAuthModel> rpcHandler = new RPCRequestHandler<OAuthModel, OAuthModel>(new LoginCallback(cb)) {
            };

            ServiceFactory.get(OAuthIService.class).loginWithToken(
                    RequestModelBuilder.buildTokenLoginModel(param, mContext), rpcHandler);
        }

    }

    /**
     * 登陆接口，参数需要密钥。
     */
    public void loginWithAuth(AuthParam param, boolean isReg, final Callback<AuthInfo> cb) {
        Log.v("DefaultAuthProvider", "login start ...");
        if (state == AuthState.LOGINING) {
            Log.v("DefaultAuthProvider", "login is running");
            CallbackUtils.onException(cb, "100", "TRYING_ERR, login is running");
            return;
        }

        // Besides org, domain and appSecret, a non-zero openId and an openSecret are required;
        // isReg goes only to the request builder.
        String err = validateAuthParam(param);
        if (err != null) {
            CallbackUtils.onException(cb, "101002", "PARAMETER_ERR" + err);
            return;
        }

        synchronized (this) {
            state = AuthState.LOGINING;
            authInfo.domain = param.domain;
            authInfo.nickname = param.nickname;
            RPCRequestHandler<OAuthModel, OAuthModel> rpcHandler = new RPCRequestHandler<OAuthModel, OAuthModel>(new LoginCallback(cb)) {
            };

            ServiceFactory.get(OAuthIService.class).login(
                    RequestModelBuilder.buildLoginModel(param, mContext,isReg), rpcHandler);
        }
    }

    /**
     *  高级用户登陆接口
     */
    public void loginByALogin(ALoginParam param,final Callback<AuthInfo> cb) {
        Log.v("DefaultAuthProvider", "login start ...");
        if (state == AuthState.LOGINING) {
            Log.v("DefaultAuthProvider", "login is running");
            CallbackUtils.onException(cb, "100", "TRYING_ERR, login is running");
            return;
        }

        String err = validateALoginParam(param);
        if (err != null) {
            CallbackUtils.onException(cb, "101002", "PARAMETER_ERR" + err);
            return;
        }

        synchronized (this) {
            state = AuthState.LOGINING;
            // Only the domain is recorded here, so nickname keeps whatever authInfo already held.
            authInfo.domain = param.domain;
            RPCRequestHandler<OAuthModel, OAuthModel> rpcHandler = new RPCRequestHandler<OAuthModel, OAuthModel>(new LoginCallback(cb)) {
            };
            ServiceFactory.get(OAuthIService.class).alogin(
                    RequestModelBuilder.buildAdvancedLoginModel(param, mContext), rpcHandler);
        }
    }

    /**
     * Completion path shared by all four RPC logins. Success persists the OAuth reply and the
     * user, then subscribes with needRefresh true, so a rejected token gets one refresh attempt.
     * Failure sets FAILED, wipes authInfo and passes the server code and reason to the caller.
     */
    class LoginCallback implements Callback<OAuthModel> {

        private Callback<AuthInfo> mCallback;

        public LoginCallback(Callback<AuthInfo> cb) {
            mCallback = cb;
        }
        @Override
        public void onProgress(OAuthModel data, int progress) {
        }

        @Override
        public void onSuccess(OAuthModel oauthModel) {
            Log.v("DefaultAuthProvider", "login success.");
            authInfo.openId = oauthModel.openId;
            accessToken = oauthModel.accessToken;
            // Saved before applyToken because refreshToken2 reads the refresh token back from
            // AuthPreferences, not from this reply.
            AuthPreferences.getInstance().saveToken(oauthModel);
            AuthPreferences.getInstance().saveUser(authInfo);
            applyToken(oauthModel.accessToken, false, true, mCallback);
        }

        @Override
        public void onException(String code, String reason) {
            Log.v("DefaultAuthProvider", "login failed, " + code + " " + reason);
            state = AuthState.FAILED;
            authInfo.clear();
            CallbackUtils.onException(mCallback, code, reason);
        }

    }

    /**
     * 发送验证码
     */
    public void sendLoginSms(SmsParam param, final Callback<Void> cb) {
        Log.v("DefaultAuthProvider", "send sms ...");
        String err = validateSmsParam(param);
        if (err != null) {
            CallbackUtils.onException(cb, "101002", "PARAMETER_ERR" + err);
            return;
        }
        // No login-state check is made and state is not touched; cb receives the raw RPC outcome.
        RPCRequestHandler<Void, Void> rpcHandler = new RPCRequestHandler<Void, Void>(cb) {
        };

        ServiceFactory.get(OAuthIService.class).sendLoginSms(
                RequestModelBuilder.buildSmsRequestModel(param, mContext), rpcHandler);
    }

    /**
     * 短信验证登陆
     */
    public void loginBySms(SmsParam param, final Callback<AuthInfo> cb) {
        Log.v("DefaultAuthProvider", "login start ...");
        if (state == AuthState.LOGINING) {
            Log.v("DefaultAuthProvider", "login is running");
            CallbackUtils.onException(cb, "100", "TRYING_ERR, login is running");
            return;
        }

        // Uses the same checks as sendLoginSms: org, domain, appSecret and mobile. The
        // verification code itself is not checked here.
        String err = validateSmsParam(param);
        if (err != null) {
            CallbackUtils.onException(cb, "101002", "PARAMETER_ERR" + err);
            return;
        }

        synchronized (this) {
            state = AuthState.LOGINING;
            authInfo.domain = param.domain;
            // The mobile number goes into authInfo so that it is saved with the user once the
            // login succeeds.
            authInfo.mobile = param.mobile;
            RPCRequestHandler<OAuthModel, OAuthModel> rpcHandler = new RPCRequestHandler<OAuthModel, OAuthModel>(new LoginCallback(cb)) {
            };
            ServiceFactory.get(OAuthIService.class).loginBySms(
                    RequestModelBuilder.buildSmsRequestModel(param, mContext), rpcHandler);
        }
    }

    /**
     *     恢复会话 知道了 域openid accesstoken refreshtoken 就可以登陆。
     *     如果过期，也可以用来恢复。
     */
    public void restoreSession(TokenParam param, final Callback<AuthInfo> cb) {
        Log.v("DefaultAuthProvider", "login start ...");
        if (state == AuthState.LOGINING) {
            Log.v("DefaultAuthProvider", "login is running");
            CallbackUtils.onException(cb, "100", "TRYING_ERR, login is running");
            return;
        }
        // All four fields are required, and an openId of 0 counts as missing.
        if (param == null
                || TextUtils.isEmpty(param.domain)
                || param.openId == 0
                || TextUtils.isEmpty(param.accessToken)
                || TextUtils.isEmpty(param.refreshToken)) {
            CallbackUtils.onException(cb, "101002", "PARAMETER_ERR");
            return;
        }

        // No RPC is made here: the supplied tokens are taken as given, saved and subscribed
        // directly.
        state = AuthState.LOGINING;
        OAuthModel model = new OAuthModel();

        authInfo.openId = param.openId;
        authInfo.domain = param.domain;
        model.accessToken = param.accessToken;
        accessToken = model.accessToken;
        model.refreshToken = param.refreshToken;
        // The refresh token must be stored before applyToken. If the subscription fails,
        // refreshToken2 loads it from preferences to try again.
        AuthPreferences.getInstance().saveToken(model);
        AuthPreferences.getInstance().saveUser(authInfo);
        // needRefresh true lets an expired access token be renewed with the given refresh token.
        // On success the LOGIN broadcast fires because state is still LOGINING.
        applyToken(param.accessToken, false, true, cb);
    }

    /**
     * Checks run in order and the first failure wins; for example, a null domain together with
     * openId 0 reports only the domain.
     */
    private String validateLoginParam(LoginParam param) {
        if (param == null) {
            return " login param is null";
        } else if (TextUtils.isEmpty(param.domain)) {
            return " domain is empty";
        } else if (param.openId == 0L) {
            return " openId can not be zero";
        } else if (TextUtils.isEmpty(param.secretToken)) {
            return " secretToken is empty";
        }

        return null;
    }

    private String validateAuthParam(AuthParam param) {
        if (param == null) {
            return " register param is null";
        }

        // The shared org/domain/appSecret checks come first, so their message takes precedence
        // over the openId and openSecret ones.
        String err = validateOrgParams(param.org, param.domain, param.appSecret);
        if (err != null) {
            return err;
        }

        if (param.openId == 0L) {
            return " openId can not be zero";
        } else if (TextUtils.isEmpty(param.openSecret)) {
            return " openSecret is empty";
        }

        return null;
    }

    private String validateSmsParam(SmsParam param) {
        if (param == null) {
            return " sms param is null";
        }

        String err = validateOrgParams(param.org, param.domain, param.appSecret);
        if (err != null) {
            return err;
        }

        if (TextUtils.isEmpty(param.mobile)) {
            return " mobile is empty";
        }

        return null;
    }

    /**
     * Returns null when all three strings are non-empty. Otherwise it returns the message for the
     * first empty or null one, in the order org, domain, appSecret.
     */
    private String validateOrgParams(String org, String domain, String appSecret) {
        if (TextUtils.isEmpty(org)) {
            return " org is empty";
        } else if (TextUtils.isEmpty(domain)) {
            return " domain is empty";
        } else if (TextUtils.isEmpty(appSecret)) {
            return " appSecret is empty";
        }

        return null;
    }

    /**
     * Same shape as validateLoginParam, but it requires a signature instead of a secretToken.
     */
    private String validateALoginParam(ALoginParam param) {
        if (param == null) {
            return " login param is null";
        } else if (TextUtils.isEmpty(param.domain)) {
            return " domain is empty";
        } else if (param.openId == 0L) {
            return " openId can not be zero";
        } else if (TextUtils.isEmpty(param.signature)) {
            return " signature is empty";
        }

        return null;
    }

    /**
     * Holds the instance lock. refreshToken2 and autoLogin call it while already holding that
     * lock, which works because Java monitors are reentrant.
     */
    synchronized public void logout() {
        Log.v("DefaultAuthProvider", "logout success, status: " + state.getStatus());
        AuthPreferences.getInstance().clearCredentials();
        authInfo.clear();
        // Evaluated before state becomes FAILED, so LOGOUT is sent only if the session was SUCCESS
        // (online or offline). A logout from LOGINING or FAILED sends nothing.
        if (isLogin()) {
            sendBroadcast("com.alibaba.wukong.auth.LOGOUT");
        }
        state = AuthState.FAILED;
    }

    // broadcast kickout, can't do logout.
    void clearSession() {
        // Same wipe as logout, but without the broadcast or the lock; KickOutReceiver calls it and
        // sends KICKOUT itself.
        Log.v("DefaultAuthProvider", "kickOut success.");
        AuthPreferences.getInstance().clearCredentials();
        authInfo.clear();
        state = AuthState.FAILED;
    }

    public boolean isLogin() {
        // Also true for OFFLINE sessions, because the offline fallbacks set SUCCESS as well.
        return state == AuthState.SUCCESS;
    }
    /**
     * A call while a refresh is in flight fails cb with 100. A missing refresh token logs the user
     * out and fails cb with 101004.
     */
    public void refreshToken2(final Callback<AuthInfo> cb) {
        // Example: a login whose subscription fails calls this method with the login's cb. A
        // second failing subscription that arrives meanwhile gets code 100 instead of starting
        // another refresh.
        if (refreshing) {
            Log.v("DefaultAuthProvider", "refresh is running");
            CallbackUtils.onException(cb, "100", "TRYING_ERR, refresh is running");
            return;
        }

        synchronized (this) {
            refreshing = true;
            // A missing stored token and a stored token with an empty refreshToken both take the
            // logout path below.
            OAuthModel model = AuthPreferences.getInstance().loadToken();
            String refreshToken = model == null ? null : model.refreshToken;
            if (TextUtils.isEmpty(refreshToken)) {
                // logout runs before the flag is cleared and before cb, so the caller already sees
                // a signed-out provider when notified.
                logout();
                Log.w("DefaultAuthProvider", "refresh failed, token is empty");
                refreshing = false;
                CallbackUtils.onException(cb, "101004", "refresh token is empty");
                return;
            }

            Callback<OAuthModel> callback = new Callback<OAuthModel>() {

                @Override
                public void onProgress(OAuthModel data, int progress) {
                }

                @Override
                public void onSuccess(OAuthModel oauthModel) {
                    Log.v("DefaultAuthProvider", "refresh success.");
                    // needRefresh false below means that a rejected new token logs out instead of
                    // refreshing again, and its reply clears the refreshing flag.
                    accessToken = oauthModel.accessToken;
                    AuthPreferences.getInstance().saveToken(oauthModel);
                    applyToken(oauthModel.accessToken, false, false, cb);
                }

                @Override
                public void onException(String code, String reason) {
                    Log.v("DefaultAuthProvider", "refresh failed, " + code + " " + reason);
                    refreshing = false;
                    // Example: code "110003" parses to 110003, which is at least 110000, so the
                    // user is logged out. "503", or "timeout" parsed as 0, keeps the session as
                    // OFFLINE.
                    int codeValue = RequestModelBuilder.parseIntOrZero(code);
                    // Auth-style errors end the session: UNAUTHORIZED, any code of 110000 or
                    // above, 101002 and 101004. Any other failure, including a non-numeric code
                    // parsed as 0, is treated as a network problem. The caller then gets success
                    // with status OFFLINE.
                    if (Constants.Status.UNAUTHORIZED.code == codeValue ||
                            codeValue >= 110000 || codeValue == 101002 || codeValue == 101004) {
                        logout();
                        CallbackUtils.onException(cb, code, reason);
                    } else {
                        // The offline fallback also marks the session SUCCESS, so later logins are
                        // not blocked and getLoggedInToken still returns the cached token.
                        state = AuthState.SUCCESS;
                        authInfo.status = AuthInfo.AuthStatus.OFFLINE;
                        CallbackUtils.onSuccess(cb, authInfo);
                    }
                }
            };

            RPCRequestHandler<OAuthModel, OAuthModel> rpcHandler = new RPCRequestHandler<OAuthModel, OAuthModel>(callback) {
            };

            ServiceFactory.get(OAuthIService.class).refreshToken(
                    RequestModelBuilder.buildRefreshTokenModel(refreshToken, mContext), rpcHandler);
        }

    }

    /**
     * The numeric status is used only in the logout log message.
     */
    enum AuthState {

        UNKNOWN(0), // unknown
        SUCCESS(1), // login success
        FAILED(-1), // login failed
        LOGINING(2); // login in ...

        private int status;

        AuthState(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

    }

    /**
     * Returns the live shared object, not a copy; later logins, replies and clear() mutate it.
     */
    public AuthInfoImpl getAuthInfo() {
        return authInfo;
    }

    void sendBroadcast(String action) {
        // LocalBroadcastManager delivers LOGIN, LOGOUT and KICKOUT only to receivers registered in
        // this app process.
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(mContext);
        Intent intent = new Intent(action);
        mgr.sendBroadcast(intent);
    }

    /**
     * Resumes a stored session without a network login. It does nothing while a login is pending
     * and reports no result, since applyToken gets a null callback.
     */
    public void autoLogin(long openId) {
        Log.v("DefaultAuthProvider", "auth login start ...");
        if (state == AuthState.LOGINING) {
            Log.v("DefaultAuthProvider", "auth login running");
            return;
        }

        synchronized (this) {
            AuthInfoImpl info = getAuthInfo();
            // A zero id, or an id that differs from the stored user's, discards the stored
            // credentials; for example, openId 42 with a stored openId of 7 logs out.
            if (openId == 0L || info == null || info.openId != openId) {
                // clear old user info.
                logout();
                return;
            }

            String token = getAccessToken();
            if (TextUtils.isEmpty(token)) {
                Log.v("DefaultAuthProvider", "auto login failed, token is empty");
                logout();
            } else {
                // State is SUCCESS before the reply, so an OK reply sends no LOGIN broadcast. With
                // autoLogin true, any failure other than UNAUTHORIZED leaves an OFFLINE session
                // instead of logging out.
                state = AuthState.SUCCESS;
                applyToken(token, true, true, null);
            }
        }
    }

    /**
     * Re-subscribes with a token supplied from outside. Empty tokens are ignored, and a rejected
     * token triggers a refresh with no callback; the token is neither cached nor saved here.
     */
    public void subscribe(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }

        applyToken(token, false, true, null);
    }

    /**
     * Passes the token to LWP.tokenChanged and acts on its reply. For example: OK gives ONLINE. A
     * failing login (autoLogin false, needRefresh true) goes to refreshToken2. A failing refreshed
     * token (needRefresh false) logs out with the status code and payload text. A failing
     * autoLogin with a non-UNAUTHORIZED status gives OFFLINE and no callback.
     */
    private void applyToken(String token, final boolean autoLogin, final boolean needRefresh,
                            final Callback<AuthInfo> cb) {
        LWP.tokenChanged(token, new Reply<Response>() {

            @Override
            public void on(final Response response) {
                Constants.Status status = response.status();
                // Cloud settings are merged from the payload on every reply, whether or not the
                // status is OK.
                saveCloudSettings(response);
                if (status == Constants.Status.OK) {
                    Log.v("DefaultAuthProvider", "subscribe success.");
                    authInfo.status = AuthInfo.AuthStatus.ONLINE;
                    // LOGIN is broadcast only on a transition into SUCCESS, so refreshes and auto
                    // logins of an active session do not repeat it.
                    if (!isLogin()) {
                        state = AuthState.SUCCESS;
                        sendBroadcast("com.alibaba.wukong.auth.LOGIN");
                    }
                    CallbackUtils.onSuccess(cb, authInfo);
                } else {
                    byte[] payload = response.payload();
                    // autoLogin with any status other than UNAUTHORIZED is treated as a
                    // connectivity problem; every other failure counts as a rejected token.
                    if (!autoLogin || status == Constants.Status.UNAUTHORIZED) {
                        Log.v("DefaultAuthProvider", "subscribe failed.");
                        if (needRefresh) {
                            refreshToken2(cb);
                        } else {
                            String code = String.valueOf(status.code);
                            // The failure payload becomes the reason text, decoded with the
                            // platform default charset.
                            String desc = payload != null ? new String(payload) : "UNKNOWN_ERR";
                            Log.v("DefaultAuthProvider", "subscribe failed, " + code + " " + desc);
                            logout();
                            CallbackUtils.onException(cb, code, desc);
                        }
                    } else {
                        Log.d("DefaultAuthProvider", "subscribe failed offline, " + status.code);
                        // No callback is invoked on this path, and autoLogin passes none.
                        state = AuthState.SUCCESS;
                        authInfo.status = AuthInfo.AuthStatus.OFFLINE;
                    }
                }

                // Only the subscription of a refreshed token (needRefresh false) ends a refresh; a
                // reply that has just started one leaves the flag set while it is pending.
                if (!needRefresh) {
                    refreshing = false;
                }
            }

        });
    }

    /**
     * Decodes the payload as a RegisterModel, then its cloudSettingBytes as a
     * CloudSettingPushModel. It converts each entry and merges all of them in one bulkMerge, and a
     * null at any stage stops it quietly.
     */
    private void saveCloudSettings(Response response) {
        try {
            byte[] registerBytes = response.payload();
            if (registerBytes == null) {
                return;
            }
            RegisterModel registerModel = (RegisterModel) CastFactory.getCast("p").cast(registerBytes, RegisterModel.class);
            if (registerModel == null) {
                return;
            }
            if (registerModel.cloudSettingBytes == null) {
                return;
            }

            CloudSettingPushModel cloudSettingPushModel =
                    (CloudSettingPushModel) CastFactory.getCast("p").cast(registerModel.cloudSettingBytes, CloudSettingPushModel.class);
            if (cloudSettingPushModel == null) {
                return;
            }

            ArrayList<CloudSetting> validCloudSettings = new ArrayList<CloudSetting>();
            if (cloudSettingPushModel.cloudSettings == null) {
                return;
            }
            for (CloudSettingModel cloudSettingModel : cloudSettingPushModel.cloudSettings) {
                validCloudSettings.add(CloudSettingImpl.fromModel(cloudSettingModel));
            }
            CloudSettingPref.getInstance().bulkMerge(validCloudSettings);
        } catch (Exception e) {
            // Exceptions are only printed, so a payload that fails to decode does not interrupt
            // the token handling in applyToken.
            e.printStackTrace();
        }
    }

    public String getDeviceId() {
        return DeviceIdHelper.getDeviceId(mContext);
    }

    public String getLoggedInToken() {
        // Returns null unless state is SUCCESS, so an OFFLINE session still returns its token.
        if (!isLogin()) {
            return null;
        }
        return getAccessToken();
    }

    private String getAccessToken() {
        // Uses the cached value when it is non-empty. Otherwise it loads the stored token and
        // caches its accessToken, which may itself be null.
        if (TextUtils.isEmpty(accessToken)) {
            OAuthModel model = AuthPreferences.getInstance().loadToken();
            if (model != null) {
                accessToken = model.accessToken;
                return accessToken;
            }
            return null;
        }
        return accessToken;

    }

    public void setNickname(String nickname) {
        // Null or empty names are ignored; otherwise both the in-memory record and the stored user
        // are updated.
        if (!TextUtils.isEmpty(nickname)) {
            authInfo.nickname = nickname;
            AuthPreferences.getInstance().updateNickname(nickname);
        }
    }

    public void kick2(final int openId, final String msg,
                     final Callback<Void> cb) {
        Log.v("DefaultAuthProvider", "send kick ...");

        // Sends the kick RPC for the given openId and message. cb receives the raw result, and
        // this method leaves the local session state as it is.
        RPCRequestHandler<Void, Void> rpcHandler = new RPCRequestHandler<Void, Void>(cb) {
        };

        ServiceFactory.get(OAuthIService.class).kick(openId, msg, rpcHandler);
    }
}
