package com.alibaba.wukong.core.base;

/**
 * Where and how one request class is sent. method: 1-GET, 2-POST, 3-file upload.
 */
public class RequestParams {

    public String path;

    public String contentType;

    /**
     * Only 1, 2 and 3 have a meaning; nothing here checks the range.
     */
    public int method;

    public RequestParams(String path, String contentType, int method) {
        this.path = path;
        this.contentType = contentType;
        this.method = method;
    }
}
