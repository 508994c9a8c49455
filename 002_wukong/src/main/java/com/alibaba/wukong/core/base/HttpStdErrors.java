/*
 * Maps a fixed set of HTTP status codes to their reason phrases, held in a static map that is
 * filled once when the class loads. getErrorMsg falls back to "HTTP error " plus the code for any
 * other value; for example, 418 gives "HTTP error 418".
 */
package com.alibaba.wukong.core.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Standard reason phrases of HTTP status codes, used when an error body can't be parsed.
 */
public class HttpStdErrors {

    /**
     * Written only by the static initializer and only read afterwards.
     */
    private static Map<Integer, String> errors = new HashMap<Integer, String>();

    static {
        errors.put(400, "Bad Request");
        errors.put(401, "Unauthorized");
        errors.put(403, "Forbidden");
        errors.put(404, "Not Found");
        errors.put(405, "Method Not Allowed");
        errors.put(408, "Request Timeout");
        errors.put(411, "Length Required");
        errors.put(413, "Payload Too Large");
        errors.put(414, "URI Too Long");
        errors.put(415, "Unsupported Media Type");
        errors.put(429, "Too Many Requests");
        errors.put(500, "Internal Server Error");
        errors.put(501, "Not Implemented");
        errors.put(502, "Bad Gateway");
        errors.put(503, "Service Unavailable");
        errors.put(504, "Gateway Timeout");
        errors.put(505, "HTTP Version Not Supported");
    }

    /**
     * Never returns null; unknown codes get the generic text built from the number.
     */
    public static String getErrorMsg(int httpCode) {
        String msg = errors.get(httpCode);
        return null == msg ? "HTTP error " + httpCode : msg;
    }
}
