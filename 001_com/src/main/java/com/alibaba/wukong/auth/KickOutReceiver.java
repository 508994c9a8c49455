/*
 * Handles a server-pushed kick-out: it wipes the provider's local session, broadcasts KICKOUT,
 * acknowledges the request with OK, and only afterwards logs the connection out on the UI thread.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.CallbackUtils;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

public class KickOutReceiver implements Receive<Request, Response> {

    DefaultAuthProvider provider;

    public KickOutReceiver(DefaultAuthProvider provider) {
        this.provider = provider;
    }

    @Override
    public void apply(Request request, Callback<Response> callback) {
        // clearSession is used rather than logout, so no LOGOUT broadcast goes out alongside
        // KICKOUT.
        provider.clearSession();
        provider.sendBroadcast("com.alibaba.wukong.auth.KICKOUT");
        callback.apply(Response.response(request, Constants.Status.OK).build());
        // later, on the main thread: logging out at once would drop the queued ack unsent
        CallbackUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LWP.logout();
            }
        });
    }

}
