package com.alibaba.wukong.auth;

/**
 * Login (and optional registration) with the app secret and the user's open secret.
 */
public class AuthParam {
    public String org;
    public String domain;
    /**
     * appSecret is the app's; openSecret is the user's.
     */
    public String appSecret;
    public long openId;
    public String openSecret;
    public String nickname;
}
