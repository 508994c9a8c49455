package com.alibaba.doraemon.impl.request;

import java.util.Map;

/**
 * An interface for performing requests.
 */
public interface Network {

    /**
     * Performs the request, trying again as its retry policy allows.
     *
     * @param additionalHeaders headers sent beside the request's own, or null
     * @return a 2xx response, its body still to be read
     * @throws VolleyError on a broken connection, a timeout or a status outside 2xx
     */
    public NetworkResponse performRequest(VolleyRequest<?> request, Map<String, String> additionalHeaders) throws VolleyError;
}
