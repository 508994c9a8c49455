package com.alibaba.wukong.auth;

/**
 * A session known from before: the user and the tokens it was given.
 */
public class TokenParam {

    public String domain;

    public long openId;

    public String accessToken;

    public String refreshToken;
}
