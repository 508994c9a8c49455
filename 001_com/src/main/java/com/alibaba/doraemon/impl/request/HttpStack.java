package com.alibaba.doraemon.impl.request;

import java.io.IOException;
import java.util.Map;

/**
 * An HTTP stack abstraction.
 */
public interface HttpStack {

    /**
     * Performs one attempt of the request on the given URL.
     *
     * @return the response of any status, its body still to be read
     */
    public NetworkResponse performRequest(VolleyRequest<?> request, String url, Map<String, String> additionalHeaders,
            int timeoutMs) throws IOException;
}
