package com.alibaba.wukong.auth;

/**
 * Login with the app's and the user's secrets; it may register the user as well.
 */
public class AuthParam {

    public String org;

    public String domain;

    public String appSecret;

    public long openId;

    public String openSecret;

    public String nickname;
}
