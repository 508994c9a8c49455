package com.alibaba.wukong.core.base;

/**
 * Looks up the RequestParams of a request by its fully qualified class name.
 */
public interface IRequestParams {

    /**
     * Keyed by the request's class name, so one RequestParams serves every instance of that class.
     */
    RequestParams getRequestParams(String className);
}
