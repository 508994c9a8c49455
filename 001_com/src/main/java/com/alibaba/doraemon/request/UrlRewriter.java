package com.alibaba.doraemon.request;

/**
 * Rewrites the URL of every request before it is sent.
 */
public interface UrlRewriter {

    /**
     * @return the URL to use, or null to block the request
     */
    String rewriteUrl(String originalUrl);
}
