package com.selrovel.protocol.android;

/**
 * Told by the connection about the user token: none set, refused, or the result of an auth.
 */
public interface TokenListener {

    enum AuthResult {
        OK, SERVER_ERROR
    }

    /**
     * An exception thrown here is logged by ExtensionWrap, not rethrown.
     */
    void tokenRequired();

    void tokenInvalid();

    void tokenAuthResult(AuthResult result);
}
