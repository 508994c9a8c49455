/*
 * Turns a request into a 2xx NetworkResponse whose body the caller still has to read. The URL goes
 * through the rewriter once, before any attempt. Attempts then run in a loop on the HttpStack
 * until one returns 2xx or the error is not retried. Socket timeouts become TimeoutError and other
 * I/O failures become VolleyError.
 */
package com.alibaba.doraemon.impl.request;

import android.content.Context;

import com.alibaba.doraemon.request.RetryPolicy;
import com.alibaba.doraemon.request.UrlRewriter;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;

/**
 * A network performing requests over an HttpStack, after the URL rewriter, and trying again as the
 * request's retry policy allows.
 */
public class BasicNetwork implements Network {

    /**
     * The timeout of a request without a retry policy, which is tried once.
     */
    private static final int DEFAULT_TIMEOUT_MS = 15 * 1000;

    private final HttpStack mHttpStack;

    /**
     * Volatile, so a rewriter set on one thread is seen by requests running on others.
     */
    private volatile UrlRewriter mUrlRewriter;

    /**
     * The context is not needed over HttpURLConnection.
     */
    public BasicNetwork(HttpStack httpStack, Context context) {
        mHttpStack = httpStack;
    }

    public void setUrlRewriter(UrlRewriter urlRewriter) {
        mUrlRewriter = urlRewriter;
    }

    @Override
    public NetworkResponse performRequest(VolleyRequest<?> request, Map<String, String> additionalHeaders)
            throws VolleyError {
        String url = request.getUrl();
        // Read once into a local, so a rewriter set in the middle of a call cannot affect this
        // call.
        UrlRewriter rewriter = mUrlRewriter;
        if (rewriter != null) {
            String rewritten = rewriter.rewriteUrl(url);
            // A null rewrite blocks the URL, and no attempt is made.
            if (rewritten == null) {
                throw new VolleyError("URL blocked by rewriter: " + url);
            }
            url = rewritten;
        }
        RetryPolicy policy = request.getRetryPolicy();
        while (true) {
            VolleyError error;
            try {
                // Each attempt asks the policy for its current timeout, so anything the policy
                // changes in retry applies to the next attempt.
                NetworkResponse response = mHttpStack.performRequest(request, url, additionalHeaders,
                        policy == null ? DEFAULT_TIMEOUT_MS : policy.getCurrentTimeout());
                if (response.statusCode >= 200 && response.statusCode < 300) {
                    return response;
                }
                // A non-2xx body is never handed on, so it is closed here to release the
                // connection.
                if (response.content != null) {
                    response.content.close();
                }
                throw new ServerError(response);
            } catch (SocketTimeoutException e) {
                error = new TimeoutError();
            } catch (IOException e) {
                error = new VolleyError(e.toString(), e);
            }
            // With no policy, or once the request is cancelled, the first failure is final.
            if (policy == null || request.isCanceled() || !policy.retry(error)) {
                throw error;
            }
        }
    }
}
