package com.selrovel.protocol.android;

/**
 * Told about the master connection and the traffic of each request.
 */
public interface NetworkListener {

    /**
     * upBytes and downBytes count the traffic of the request to uri.
     */
    void onRequest(int upBytes, int downBytes, String uri);

    void onConnected();

    void onDisconnected(Exception e);

    void onNetworkUnavailable();

    void onConnectFailed(Exception e);
}
