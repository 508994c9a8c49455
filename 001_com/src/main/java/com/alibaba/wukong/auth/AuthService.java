package com.alibaba.wukong.auth;

import android.content.Context;

import com.selrovel.idl.client.push.ReceiverMessageHandler;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.TokenListener;
import com.selrovel.protocol.push.PushDispatch;

/**
 * The login part's start and entry: init creates the provider that holds the user and registers
 * the kick-out push. As the connection's TokenListener it hands a logged-in user's token to a
 * connection that has none, and refreshes a token the server refused.
 */
public class AuthService implements TokenListener {

    /**
     * The URI the connection sends the token to.
     */
    public static final String AUTH_URI = "/subscribe";

    /**
     * The URI of the server's push telling this session it was kicked out.
     */
    public static final String KICKOUT_URI = ReceiverMessageHandler.PUSH_PATH + "kickout";

    private DefaultAuthProvider mProvider;

    private AuthService() {
    }

    static class InstanceHolder {
        /**
         * Class init runs once, on the first getInstance, so only one instance is ever made.
         */
        public static AuthService instance = new AuthService();
    }

    public static AuthService getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Later calls do nothing.
     */
    public synchronized void init(Context context) {
        // Later calls keep the first provider and do not register the receiver again.
        if (mProvider != null) {
            return;
        }
        mProvider = new DefaultAuthProvider(context);
        // Registered after the provider exists, since the receiver holds it.
        PushDispatch.register(KICKOUT_URI, new KickOutReceiver(mProvider));
    }

    /**
     * The logins, refresh, restore and auto login, kick and the user; null before init.
     */
    public DefaultAuthProvider getAuthProvider() {
        return mProvider;
    }

    public boolean isLogin() {
        return mProvider != null && mProvider.isLogin();
    }

    /**
     * Logs the user out and takes the token off the connection.
     */
    public void logout() {
        // Needs init: mProvider is null before it.
        mProvider.logout();
        LWP.logout();
    }

    @Override
    public void tokenRequired() {
        // Also needs init. Passes the logged-in user's token to the connection that asked for one.
        mProvider.subscribe(mProvider.getLoggedInToken());
    }

    /**
     * Only a logged-in user's token is refreshed here; a login in flight refreshes on its own.
     */
    @Override
    public void tokenInvalid() {
        // Ignored while no user is logged in.
        if (mProvider.isLogin()) {
            mProvider.refreshToken2(null);
        }
    }

    @Override
    public void tokenAuthResult(AuthResult result) {
    }
}
