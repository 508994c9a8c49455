package com.alibaba.doraemon.threadpool;

import java.util.concurrent.Callable;

/**
 * Started like a task, it is registered instead and told of every task of the pool: start,
 * before and after execution, cancel. A cancelled monitor is dropped.
 */
public abstract class ThreadMonitorTask implements Callable<Object> {

    /**
     * Volatile, so a cancel from any thread is seen by the pool threads that report to this
     * monitor.
     */
    private volatile boolean mCancel = false;

    @Override
    public Object call() throws Exception {
        return null;
    }

    public void cancel() {
        mCancel = true;
    }

    public boolean isCancel() {
        return mCancel;
    }

    public abstract void onThreadStart(Object task, String groupName);

    public abstract void onBeforeThreadExecute(Object task, String groupName);

    public abstract void onAfterThreadExecute(Object task, String groupName);

    public abstract void onThreadCanceled(Object task, String groupName);
}
