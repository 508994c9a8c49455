package com.alibaba.doraemon.impl.request;

/**
 * 请求响应分发接口
 */
public interface ResponseDelivery {

    /**
     * Posts a response delivered from the specified request.
     * 
     * @param request request
     * @param response response
     */
    public void postResponse(VolleyRequest<?> request, VolleyResponse<?> response);

    /**
     * Posts a response delivered from the specified request which has the run
     * option to have an additional run on response.
     * 
     * @param request request
     * @param response response
     * @param runnable runnable
     */
    public void postResponse(VolleyRequest<?> request, VolleyResponse<?> response, Runnable runnable);

    /**
     * Posts an error delivered from the specified request.
     * 
     * @param request request
     * @param error error
     */
    public void postError(VolleyRequest<?> request, VolleyError error);

    /**
     * Posts a runnable for the request without a response object.
     */
    public void postResponse(VolleyRequest<?> request, Runnable runnable);

}
