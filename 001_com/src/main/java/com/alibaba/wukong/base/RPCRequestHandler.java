/*
 * Adapts a base request handler to the app's Callback type, with an optional local timeout. Each
 * request first passes the default filter. When a positive timeout is given, a second filter
 * schedules a "408" failure on the main thread that many milliseconds later. A transport success
 * or error removes that scheduled task, then hands the listener either the converted result or the
 * code and reason. getMid creates one message id per handler on first use and stores it under
 * "mid".
 */
package com.alibaba.wukong.base;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.DefaultRequestFilter;
import com.selrovel.idl.client.BaseRequestHandler;
import com.selrovel.idl.client.RequestContext;
import com.selrovel.idl.client.RequestFilter;
import com.selrovel.idl.service.ResultError;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;

public abstract class RPCRequestHandler<T, V> extends BaseRequestHandler<T> {
    protected String mid;
    protected Callback<V> mListener;
    /**
     * Shared by every instance and bound to the main looper, so the timeout failure is reported on
     * the main thread.
     */
    protected static Handler mMainHandler;
    /**
     * Set only when the timeout filter runs; it keeps the pending task so either outcome can
     * cancel it.
     */
    private Runnable mRunnable;

    static {
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public RPCRequestHandler(Callback<V> listener) {
        this(listener, 0);
    }

    public RPCRequestHandler(Callback<V> listener, final long localTimeout) {
        mListener = listener;
        this.addBeforeFiler(DefaultRequestFilter.getInstance());
        // The timer starts when the filter runs, not at construction; for example, 5000 reports
        // "408" five seconds after that. A value of 0 or less, as the one-argument constructor
        // passes, installs no timer.
        if (localTimeout > 0) {
            this.addBeforeFiler(new RequestFilter() {
                @Override
                public void filter(RequestContext requstContext) {
                    mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            onException("408", "REQUEST_TIMEOUT_ERR");
                        }
                    };
                    mMainHandler.postDelayed(mRunnable, localTimeout);
                }
            });
        }
    }

    /**
     * Reached from caught and from the timeout task. Cancelling first stops the timer from firing
     * after a transport error has already been reported.
     */
    public void onException(String lwpStatusCode, String lwpMsg) {
        // remove callback from main handler
        mMainHandler.removeCallbacks(mRunnable);

        if (mListener != null) {
            mListener.onException(lwpStatusCode, lwpMsg);
        }

        Request.Builder builder = getRequestBuilder();
        if (builder != null) {
            builder.url();
        }
    }

    @Override
    public void onSuccess(T doResult) {
        // remove callback from main handler
        mMainHandler.removeCallbacks(mRunnable);

        if (mListener != null) {
            mListener.onSuccess(convertDo(doResult));
        }
    }

    @Override
    public void caught(ResultError e, Throwable t) {
        if (e != null) {
            onException(e.code, e.reason);
        } else {
            // Without a ResultError the listener gets null for both code and reason, whatever the
            // Throwable was.
            onException(null, null);
        }
    }

    /**
     * Identity unless a subclass converts.
     */
    @SuppressWarnings("unchecked")
    public V convertDo(T doResult) {
        return (V) doResult;
    }

    public String getMid() {
        // The id is generated only while mid is empty, so later calls return the same id that was
        // put under "mid".
        if (TextUtils.isEmpty(mid)) {
            this.mid = MessageID.genMid();
            put("mid", this.mid);
        }

        return mid;
    }
}
