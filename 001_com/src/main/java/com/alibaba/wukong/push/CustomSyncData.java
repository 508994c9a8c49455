package com.alibaba.wukong.push;

/**
 * A custom payload that arrived through sync, as handed to WKSyncPushListener.
 */
public class CustomSyncData {

    /**
     * Boxed, so it is null when the payload omits it.
     */
    public Integer type;

    public String content;
}
