package com.alibaba.wukong.auth;

/**
 * Signed login: the signature covers the user, the nonce and the timestamp.
 */
public class ALoginParam {

    public String domain;

    public long openId;

    public String nonce;

    public long timestamp;

    public String signature;
}
