package com.alibaba.wukong.auth;

/**
 * The logged-in user, as login callbacks hand it to the app.
 */
public class AuthInfo {
    public long openId;
    public String domain;
    public String nickname;
    public String mobile;
    /**
     * Null after AuthInfoImpl.clear, not only ONLINE or OFFLINE.
     */
    public AuthStatus status;

    public enum AuthStatus {
        ONLINE,
        OFFLINE
    }
}
