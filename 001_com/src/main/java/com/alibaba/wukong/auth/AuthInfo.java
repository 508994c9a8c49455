package com.alibaba.wukong.auth;

/**
 * The logged-in user, as the login callbacks hand it to the app.
 */
public class AuthInfo {

    public long openId;

    public String domain;

    public String nickname;

    public String mobile;

    /**
     * ONLINE once the connection accepted the token; OFFLINE while it could not be reached.
     */
    public AuthStatus status;

    public enum AuthStatus {
        ONLINE, OFFLINE
    }
}
