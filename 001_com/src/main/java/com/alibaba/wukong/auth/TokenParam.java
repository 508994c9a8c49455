package com.alibaba.wukong.auth;

/**
 * Restoring a session from tokens the app already holds.
 */
public class TokenParam {
    public String domain;
    public long openId;
    /**
     * The app's saved tokens for this openId and domain.
     */
    public String accessToken;
    public String refreshToken;
}
