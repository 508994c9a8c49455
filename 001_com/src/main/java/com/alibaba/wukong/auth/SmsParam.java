package com.alibaba.wukong.auth;

/**
 * Sending an SMS code to a mobile, and the login with that code.
 */
public class SmsParam {

    public String org;

    public String domain;

    public String appSecret;

    public String mobile;

    public String code;
}
