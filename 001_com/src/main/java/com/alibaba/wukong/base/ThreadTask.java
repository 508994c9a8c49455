/*
 * Runs an RPC in three steps off the main thread and delivers its outcome on the main thread.
 * start submits an executor job that calls onBeforeRpc and passes its value to onExecuteRpc
 * together with an internal callback. That callback wraps a success or failure in an RPCResult,
 * and runs onAfterRpc as a further executor job when requested. It then posts the result to the
 * listener through the main looper. The volatile mTimeout flag is shared by these threads and
 * stops delivery once a "408" result has been posted.
 */
package com.alibaba.wukong.base;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.wukong.Callback;

import java.util.concurrent.Executor;

public abstract class ThreadTask<V, T> {
    private Executor mExecutor;
    /**
     * May be null; every delivery checks it, so the task can also run with no listener.
     */
    private Callback<? super T> mListener;
    /**
     * When true, onAfterRpc runs in a new executor job instead of on the thread that reported the
     * result.
     */
    private boolean mNeedAfterRpc;
    private static Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Written only inside synchronized postEvent but read by the RPC and executor threads when
     * they build results, hence volatile.
     */
    private volatile boolean mTimeout;

    public ThreadTask(Callback<? super T> listener, boolean needAfterRpc, Executor executor) {
        mTimeout = false;
        this.mNeedAfterRpc = needAfterRpc;
        this.mListener = listener;
        this.mExecutor = executor;
    }

    public void start() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Callback<T> listener = new Callback<T>() {
                    @Override
                    public void onSuccess(final T data) {
                        if (mNeedAfterRpc) {
                            mExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    RPCResult rpcResult = new RPCResult();
                                    rpcResult.mIsSuccess = true;
                                    rpcResult.mRpcResult = data;
                                    // The flag is copied when the result is built, so onAfterRpc
                                    // can see whether a timeout had already been delivered.
                                    rpcResult.mTimeout = mTimeout;

                                    rpcResult = onAfterRpc(rpcResult);
                                    postEvent(rpcResult);
                                }
                            });
                        } else {
                            RPCResult rpcResult = new RPCResult();
                            rpcResult.mIsSuccess = true;
                            rpcResult.mRpcResult = data;
                            rpcResult.mTimeout = mTimeout;
                            postEvent(rpcResult);
                        }
                    }

                    @Override
                    public void onProgress(final T data, final int progress) {
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    ThreadTask.this.mListener.onProgress(data, progress);
                                }
                            }
                        });
                    }

                    @Override
                    public void onException(final String code, final String reason) {
                        if (mNeedAfterRpc) {
                            mExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    RPCResult rpcResult = new RPCResult();
                                    rpcResult.mIsSuccess = false;
                                    rpcResult.mErrCode = code;
                                    rpcResult.mErrDesc = reason;
                                    rpcResult.mTimeout = mTimeout;

                                    // postEvent sets mTimeout as it posts the "408" result, so the
                                    // timeout failure itself still reaches the listener. Later
                                    // results are suppressed.
                                    rpcResult = onAfterRpc(rpcResult);
                                    postEvent(rpcResult);
                                }
                            });
                        } else {
                            RPCResult rpcResult = new RPCResult();
                            rpcResult.mIsSuccess = false;
                            rpcResult.mErrCode = code;
                            rpcResult.mErrDesc = reason;
                            rpcResult.mTimeout = mTimeout;
                            postEvent(rpcResult);
                        }
                    }
                };

                // Runs on the executor thread. Its value, null by default, is the input to
                // onExecuteRpc, which must call the listener before anything is delivered.
                V data = onBeforeRpc();
                onExecuteRpc(data, listener);
            }
        });
    }


    /**
     * The check happens when the event is posted, so an event queued before a timeout is still
     * delivered. A "408" sets mTimeout under the same lock, so a result posted from another thread
     * after it is dropped.
     */
    private synchronized void postEvent(RPCResult rpcResult) {
        if (!mTimeout) {
            mMainThreadHandler.post(new EventPoster(rpcResult));
            // Any other code, including null for a success, leaves the flag false, so an ordinary
            // failure does not block later results. For example, a "408" failure is posted and
            // sets the flag, and a success arriving after it is dropped.
            mTimeout = "408".equals(rpcResult.mErrCode);
        }
    }

    /**
     * Runs on the main thread and picks the listener method by mIsSuccess, passing either the
     * result or the error code and description.
     */
    class EventPoster implements Runnable {
        private RPCResult mResult;

        public EventPoster(RPCResult result) {
            mResult = result;
        }

        @Override
        public void run() {
            if (mResult.mIsSuccess) {
                if (mListener != null) {
                    mListener.onSuccess(mResult.mRpcResult);
                }
            } else {
                if (mListener != null) {
                    mListener.onException(mResult.mErrCode, mResult.mErrDesc);
                }
            }

        }
    }

    public V onBeforeRpc() {
        return null;
    }

    /**
     * Subclasses start the call here and report through the given listener, from any thread.
     */
    public abstract void onExecuteRpc(V data, Callback<T> listener);

    /**
     * Called only when needAfterRpc is true. Whatever it returns is what postEvent receives.
     */
    public RPCResult onAfterRpc(RPCResult result) {
        return result;
    }

    public class RPCResult {
        public T mRpcResult;
        public String mErrCode;
        public String mErrDesc;
        public boolean mIsSuccess;
        public boolean mTimeout;
    }

}
