package com.alibaba.doraemon.threadpool;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * A task that is its own callback: progress and, last, the result (what 0, obj the result)
 * reach handleMessage on the main thread.
 */
public abstract class ProgressCallable<T> implements Callable<T>, Handler.Callback {

    /**
     * Differs from 0, which the result message uses, so handleMessage can tell progress from the
     * result.
     */
    public static final int MSG_PROGRESS = 1;

    /**
     * Bound to the main looper, so an instance built on any thread still delivers on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), this);

    /**
     * Called from call(): handleMessage gets what MSG_PROGRESS with obj the progress.
     */
    protected void publishProgress(Object progress) {
        // Posted, not called directly, so handleMessage runs later on the main thread. Messages
        // arrive in the order they were sent.
        mHandler.obtainMessage(MSG_PROGRESS, progress).sendToTarget();
    }
}
