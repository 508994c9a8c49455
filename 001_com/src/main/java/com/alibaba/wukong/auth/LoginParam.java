package com.alibaba.wukong.auth;

/**
 * Login of an enterprise's own user with the token the enterprise gave it.
 */
public class LoginParam {

    public String domain;

    public long openId;

    public String secretToken;

    public String nickname;
}
