package com.selrovel.protocol.android;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

/**
 * What the app hands to the connection: where and how to connect and authenticate, and the
 * listeners of the token and the device registration.
 */
public interface Extension extends TokenListener, DeviceListener {

    /**
     * Resolves a host for the HTTP lookup of the server list, e.g. by an HTTP DNS service.
     */
    interface HttpDns {

        String lookup(String domain);

        void requestTimeout(String domain, String ip);
    }

    /**
     * URIs that may be sent before the connection is authenticated (auth URI and "/!" among them).
     */
    Collection<String> noAuthUris();

    /**
     * LWP.start copies this into Config.VHOST once.
     */
    String vhost();

    /**
     * LWS certificates by SNI name.
     */
    Map<String, byte[]> pubkeys();

    /**
     * Headers sent once with the first request of every connection, e.g. "app-key".
     */
    Map<String, String> cacheHeaders();

    Map<Integer, String> noAckPushUri();

    Map<String, Integer> noAckRpcUri();

    /**
     * A non-empty secret registers the device on "/reg/init" while no user token is set.
     */
    String appSecret();

    /**
     * Should be listed in noAuthUris. Otherwise the auth request waits in the suspended queue
     * behind the auth it is meant to perform.
     */
    String authUri();

    Map<String, String> authHeaders();

    /**
     * HTTP address of the server list.
     */
    URI vipServerUri();

    /**
     * When set, always connects to this URI, e.g. "tcp://127.0.0.1:7001".
     */
    URI fixedServerURI();

    /**
     * ExtensionWrap passes this on without a guard, so an exception thrown here reaches the
     * caller.
     */
    HttpDns getDNSForHttp();
}
