package com.selrovel.protocol.android.agent;

import com.selrovel.protocol.core.Response;

/**
 * Sends the answers of pushes handled in another process back to the connection.
 */
public interface RemoteAgent {

    /**
     * Carries back the answer to a push that another process handled.
     */
    void sendResponse(Response response);
}
