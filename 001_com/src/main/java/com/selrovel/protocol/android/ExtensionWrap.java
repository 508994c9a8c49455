/*
 * Wraps the app's Extension and forwards every call to it unchanged. The settings getters pass on
 * both the value and any exception thrown by the app. The four listener callbacks for token and
 * device results catch any Throwable and log it with the shared logger. Nothing is cached, so each
 * call reaches the wrapped object again.
 */
package com.selrovel.protocol.android;

import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.Loggers;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

/**
 * Hands every call on to the app's Extension; an exception thrown by one of the app's listeners
 * is logged here instead of reaching the io thread that called it.
 */
public class ExtensionWrap implements Extension {

    /**
     * Never reassigned; a null extension makes each getter throw NullPointerException, while the
     * listener methods below catch that and log it.
     */
    private final Extension mExtension;

    private Logger logger = Loggers.getLogger();

    public ExtensionWrap(Extension extension) {
        mExtension = extension;
    }

    /**
     * The getters, unlike the listeners, have no try/catch, so an exception from the app's code
     * reaches the caller.
     */
    public Collection<String> noAuthUris() {
        return mExtension.noAuthUris();
    }

    public String vhost() {
        return mExtension.vhost();
    }

    public Map<String, byte[]> pubkeys() {
        return mExtension.pubkeys();
    }

    public Map<String, String> cacheHeaders() {
        return mExtension.cacheHeaders();
    }

    public Map<Integer, String> noAckPushUri() {
        return mExtension.noAckPushUri();
    }

    public Map<String, Integer> noAckRpcUri() {
        return mExtension.noAckRpcUri();
    }

    public String appSecret() {
        return mExtension.appSecret();
    }

    public String authUri() {
        return mExtension.authUri();
    }

    public Map<String, String> authHeaders() {
        return mExtension.authHeaders();
    }

    public URI vipServerUri() {
        return mExtension.vipServerUri();
    }

    public URI fixedServerURI() {
        return mExtension.fixedServerURI();
    }

    public HttpDns getDNSForHttp() {
        return mExtension.getDNSForHttp();
    }

    /**
     * Catching Throwable rather than only Exception means Errors thrown by the listener are also
     * logged and swallowed, and the caller never learns that the call failed.
     */
    public void tokenRequired() {
        try {
            mExtension.tokenRequired();
        } catch (Throwable t) {
            logger.errorThrowable("[Extension] tokenRequired error", t);
        }
    }

    public void tokenInvalid() {
        try {
            mExtension.tokenInvalid();
        } catch (Throwable t) {
            logger.errorThrowable("[Extension] tokenInvalid error", t);
        }
    }

    public void tokenAuthResult(AuthResult result) {
        try {
            mExtension.tokenAuthResult(result);
        } catch (Throwable t) {
            logger.errorThrowable("[Extension] tokenAuthResult error", t);
        }
    }

    public void deviceAuthResult(DeviceAuthResult result) {
        try {
            mExtension.deviceAuthResult(result);
        } catch (Throwable t) {
            logger.errorThrowable("[Extension] deviceAuthResult error", t);
        }
    }
}
