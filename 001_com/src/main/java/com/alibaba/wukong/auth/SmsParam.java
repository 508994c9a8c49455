package com.alibaba.wukong.auth;

/**
 * Sending an SMS login code, and logging in with it.
 */
public class SmsParam {
    public String org;
    public String domain;
    public String appSecret;
    public String mobile;
    /**
     * Only logging in needs the code; sending the SMS does not.
     */
    public String code;
}
