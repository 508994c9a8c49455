/*
 * Posts every delivery to a Handler on the main looper, so listeners run on the UI thread in the
 * order they were posted. Errors go through the same path as failed responses.
 */
package com.alibaba.doraemon.impl.request;

import android.os.Handler;
import android.os.Looper;

/**
 * Delivers responses and errors on the main thread.
 */
public class ExecutorDelivery implements ResponseDelivery {

    /**
     * Bound to the main looper when it is built, so an instance can be created on any thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void postResponse(VolleyRequest<?> request, VolleyResponse<?> response) {
        postResponse(request, response, null);
    }

    /**
     * A request cancelled by then gets nothing, but the runnable still runs.
     */
    @Override
    public void postResponse(final VolleyRequest<?> request, final VolleyResponse<?> response, final Runnable runnable) {
        mHandler.post(new Runnable() {

            @SuppressWarnings({ "unchecked", "rawtypes" })
            @Override
            public void run() {
                // Cancellation is checked when the runnable runs, not when it is posted, so a late
                // cancel still stops the delivery.
                if (!request.isCanceled()) {
                    // A successful response goes to the response listener, and any other goes to
                    // the error listener with its error.
                    if (response.isSuccess()) {
                        ((VolleyRequest) request).deliverResponse(response);
                    } else {
                        request.deliverError(response.error);
                    }
                }
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    @Override
    public void postError(VolleyRequest<?> request, VolleyError error) {
        // Wraps the error in a failed VolleyResponse, so the same cancel check applies.
        postResponse(request, VolleyResponse.error(error), null);
    }

    @Override
    public void postResponse(VolleyRequest<?> request, Runnable runnable) {
        // Posts the runnable with no cancel check of its own, so the runnable must do any checking
        // itself.
        mHandler.post(runnable);
    }
}
