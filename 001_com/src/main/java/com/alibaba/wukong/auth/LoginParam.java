package com.alibaba.wukong.auth;

/**
 * Login with an enterprise user's secret token.
 */
public class LoginParam {
    public String domain;
    public long openId;
    /**
     * The enterprise user's credential for this login.
     */
    public String secretToken;
    public String nickname;
}
