/*
 * Holds the SDK's global state: the app key, which also marks that init has run, and one
 * background executor. init wires the parts in order, then starts the long connection with a
 * WKExtension that supplies the connection's settings and forwards its token events to
 * AuthService.
 */
package com.alibaba.wukong;

import android.content.Context;

import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.SyncPushHandler;
import com.alibaba.wukong.idl.auth.client.OAuthIService;
import com.alibaba.wukong.settings.CloudSettingPref;
import com.selrovel.idl.client.ServiceFactory;
import com.selrovel.protocol.Config;
import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.LWP;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The start of the SDK. The app calls init once, before anything else, with its app key and the
 * server's URI (e.g. "tcp://127.0.0.1:7001"); then it logs in through AuthService.
 */
public final class WKManager {

    /**
     * Set only by init; non-null means init has already run.
     */
    private static String sAppKey;

    /**
     * One thread, so submitted tasks run one at a time in submission order.
     */
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();

    private WKManager() {
    }

    /**
     * Starts the login part, the cloud settings, the sync push handler and the long connection.
     * Later calls do nothing.
     */
    public static synchronized void init(Context context, String appKey, URI serverUri) {
        // The app key doubles as the done flag, so a call with a null appKey leaves it null and
        // lets a later call run init again.
        if (sAppKey != null) {
            return;
        }
        // Only the application context is passed on, not the caller's context, which may be
        // shorter-lived.
        Context app = context.getApplicationContext();
        sAppKey = appKey;
        CloudSettingPref.getInstance().init(app);
        // This must come before LWP.start, because the extension's token callbacks use
        // AuthService's provider, which exists only after this init.
        AuthService.getInstance().init(app);
        // The new instance is not stored here.
        new SyncPushHandler();
        LWP.start(app, new WKExtension(appKey, serverUri));
    }

    /**
     * The context argument is not used; the result is null until init has run.
     */
    public static String getAppKey(Context context) {
        return sAppKey;
    }

    /**
     * The background thread of the SDK's own work.
     */
    public static Executor getExecutor() {
        return sExecutor;
    }

    /**
     * The connection's settings; the token events go to AuthService.
     */
    static class WKExtension implements Extension {

        /**
         * Starts from the URIs that ServiceFactory reports for OAuthIService; the constructor adds
         * the auth URI and "/!".
         */
        private final Set<String> mNoAuthUris = ServiceFactory.noAuthUris(OAuthIService.class);

        private final Map<String, String> mCacheHeaders = new HashMap<String, String>();

        private final URI mServerUri;

        WKExtension(String appKey, URI serverUri) {
            mServerUri = serverUri;
            // The app key reaches the connection as one of the headers returned by cacheHeaders.
            mCacheHeaders.put("app-key", appKey);
            mNoAuthUris.add(AuthService.AUTH_URI);
            mNoAuthUris.add("/!");
        }

        public Collection<String> noAuthUris() {
            return mNoAuthUris;
        }

        public String vhost() {
            return Config.VHOST;
        }

        public Map<String, byte[]> pubkeys() {
            return null;
        }

        public Map<String, String> cacheHeaders() {
            return mCacheHeaders;
        }

        public Map<Integer, String> noAckPushUri() {
            return null;
        }

        public Map<String, Integer> noAckRpcUri() {
            return null;
        }

        public String appSecret() {
            return null;
        }

        public String authUri() {
            return AuthService.AUTH_URI;
        }

        public Map<String, String> authHeaders() {
            return null;
        }

        public URI vipServerUri() {
            return null;
        }

        public URI fixedServerURI() {
            // The connection goes straight to the URI given to init.
            return mServerUri;
        }

        public HttpDns getDNSForHttp() {
            return null;
        }

        /**
         * These token events go through AuthService.getInstance(), whose methods use the provider
         * that AuthService.init creates.
         */
        public void tokenRequired() {
            AuthService.getInstance().tokenRequired();
        }

        public void tokenInvalid() {
            AuthService.getInstance().tokenInvalid();
        }

        public void tokenAuthResult(AuthResult result) {
            AuthService.getInstance().tokenAuthResult(result);
        }

        public void deviceAuthResult(DeviceAuthResult result) {
        }
    }
}
