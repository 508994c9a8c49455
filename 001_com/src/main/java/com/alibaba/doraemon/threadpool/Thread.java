package com.alibaba.doraemon.threadpool;

import android.os.Handler;

import com.alibaba.doraemon.Priority;

import java.util.concurrent.Callable;

/**
 * One task on the shared pool: priority and group are set before start, and only the first
 * start runs. A Callable's result reaches its Handler.Callback on the main thread, as msg.obj.
 */
public interface Thread {

    void start(Runnable runnable);

    void start(String name, Runnable runnable);

    void start(Callable<?> callable, Handler.Callback callback);

    void start(String name, Callable<?> callable, Handler.Callback callback);

    /**
     * Progress and result both reach the callable's own handleMessage, told apart by msg.what.
     */
    void start(ProgressCallable<?> callable);

    void cancel(boolean interrupt);

    boolean isCancelled();

    void setPriority(Priority priority);

    Priority getPriority();

    /**
     * Set the group before start, like the priority. Group cancel, pause and resume then act on
     * every task in it.
     */
    void addThread2Group(String name);

    void removeThreadFromGroup(String name);

    String getGroupName();

    void cancelGroupThread(boolean interrupt);

    void pauseGroupThread();

    void resumeGroupThread();

    void setGroupConcurrents(int concurrents);

    String dumpThreadStatus();
}
