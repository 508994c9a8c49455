/*
 * A single shared request filter that sets header dt to p and a 20,000 ms timeout on every request
 * passed to filter.
 */
package com.alibaba.wukong.auth;

import com.selrovel.idl.client.RequestContext;
import com.selrovel.idl.client.RequestFilter;

public class DefaultRequestFilter implements RequestFilter {

    /**
     * The instance is created when getInstance first touches Holder, and class initialization
     * makes that creation thread-safe.
     */
    static class Holder {
        public static DefaultRequestFilter INSTANCE = new DefaultRequestFilter();
    }

    public static DefaultRequestFilter getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public void filter(RequestContext context) {
        context.getRequestBuilder().header("dt", "p");
        context.getRequestBuilder().timeout(20 * 1000L); // 20s
    }

    private DefaultRequestFilter() {
    }
}
