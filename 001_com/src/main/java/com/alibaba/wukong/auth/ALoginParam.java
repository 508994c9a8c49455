package com.alibaba.wukong.auth;

/**
 * Advanced login with a signature over nonce and timestamp.
 */
public class ALoginParam {
    public String domain;
    public long openId;
    public String nonce;
    public long timestamp;
    /**
     * Must be made over exactly this nonce and timestamp.
     */
    public String signature;
}
