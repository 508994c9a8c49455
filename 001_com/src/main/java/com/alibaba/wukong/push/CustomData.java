package com.alibaba.wukong.push;

/**
 * A notice pushed to the app, as handed to WKPushListener.
 */
public class CustomData {

    /**
     * Boxed, so it is null when the push omits it.
     */
    public Integer type;

    public String content;
}
