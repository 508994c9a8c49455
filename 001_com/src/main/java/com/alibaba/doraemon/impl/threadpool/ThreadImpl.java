/*
 * Wraps a single task submission to the shared TaskRunner singleton. A start call stores or adapts
 * the task, then runs it under the current name, group and priority, and marks the object started
 * so that any later start call does nothing. The stored callable is the handle that cancel and
 * isCancelled later pass to TaskRunner. The group methods act on whatever group name was set
 * before starting, so set group membership and priority before start for them to take effect.
 */
package com.alibaba.doraemon.impl.threadpool;

import android.os.Handler;

import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.threadpool.ProgressCallable;

import java.util.concurrent.Callable;

/**
 * 线程实例
 * <p>支持设置线程优先级
 * <p>支持线程取消，线程组暂停，恢复
 *
 */
public class ThreadImpl implements com.alibaba.doraemon.threadpool.Thread {

    private static final String TRACE = "Trace";

    /**
     * Set by the first start call. It blocks every later start and stops addThread2Group and
     * removeThreadFromGroup from changing the group.
     */
    private boolean mStarted = false;

    private Priority mPriority = Priority.NORMAL;

    private String mGroupName = null;

    /**
     * Handle passed to cancel and isCancelled. It is null until a start call, so those methods
     * pass null before then.
     */
    private Callable<?> mCallable;

    /**
     * 禁止外部实例化
     */
    protected ThreadImpl() {

    }

    @Override
    public void start(Runnable runnable) {

        if (!mStarted) {
            // The runnable is wrapped so that TaskRunner always receives a Callable, and the
            // wrapper becomes the handle used for cancellation.
            mCallable = new TaskRunner.RunnableAdapter<>(runnable, null);
            TaskRunner.getInstance().runTask(getName(runnable), mCallable, null, mGroupName, mPriority);
            mStarted = true;
        }
    }

    @Override
    public void start(String name, Runnable runnable) {

        if (!mStarted) {
            mCallable = new TaskRunner.RunnableAdapter<>(runnable, null);
            TaskRunner.getInstance().runTask(name, mCallable, null, mGroupName, mPriority);
            mStarted = true;
        }
    }

    @Override
    public void start(Callable<?> callable, Handler.Callback callback) {

        if (!mStarted) {
            mCallable = callable;
            TaskRunner.getInstance().runTask(getName(callable), callable, callback, mGroupName, mPriority);
            mStarted = true;
        }
    }

    @Override
    public void start(String name, Callable<?> callable, Handler.Callback callback) {

        if (!mStarted) {
            mCallable = callable;
            TaskRunner.getInstance().runTask(name, callable, callback, mGroupName, mPriority);
            mStarted = true;
        }
    }

    @Override
    public void start(ProgressCallable<?> callable) {

        if (!mStarted) {
            mCallable = callable;
            // The progress callable is passed both as the task and as its Handler.Callback. It is
            // named by its class name, not through getName.
            TaskRunner.getInstance().runTask(callable.getClass().getName(), callable, callable, mGroupName, mPriority);
            mStarted = true;
        }
    }

    @Override
    public void cancel(boolean interrupt) {
        TaskRunner.getInstance().cancelTask(mCallable, interrupt);
    }

    @Override
    public void setPriority(Priority priority) {
        // Read only when start submits the task, so changing it after start has no effect on the
        // submitted task.
        mPriority = priority;
    }

    @Override
    public void addThread2Group(String name) {
        if (!mStarted) {
            mGroupName = name;
        }
    }

    @Override
    public void removeThreadFromGroup(String name) {
        if (!mStarted) {
            mGroupName = null;
        }
    }

    @Override
    public void cancelGroupThread(boolean interrupt) {
        // Acts on this object's group; if no group was set, mGroupName is null and that null goes
        // to TaskRunner.
        TaskRunner.getInstance().cancelGroup(mGroupName, interrupt);
    }

    @Override
    public void pauseGroupThread() {
        TaskRunner.getInstance().pauseGroup(mGroupName);
    }

    @Override
    public void resumeGroupThread() {
        TaskRunner.getInstance().resumeGroup(mGroupName);
    }

    @Override
    public void setGroupConcurrents(int concurrents) {
        TaskRunner.getInstance().setGroupConcurrents(mGroupName, concurrents);
    }

    @Override
    public String dumpThreadStatus() {
        return TaskRunner.getInstance().dumpThreadInfo();
    }

    @Override
    public boolean isCancelled() {
        return TaskRunner.getInstance().isTaskCancelled(mCallable);
    }

    @Override
    public String getGroupName() {
        return mGroupName;
    }

    @Override
    public Priority getPriority() {
        return mPriority;
    }

    /**
     * A toString such as "Trace:upload" splits into exactly two parts and yields "upload". Any
     * other string, including one with more than one colon, falls back to the class name.
     */
    private String getName(Runnable runnable) {

        String toStr = runnable.toString();
        if (toStr != null && toStr.startsWith(TRACE)) {
            String[] names = toStr.split(":");
            if (names != null && names.length == 2) {
                return names[1];
            }
        }

        return runnable.getClass().getName();
    }

    private String getName(Callable<?> callable) {

        String toStr = callable.toString();
        if (toStr != null && toStr.startsWith(TRACE)) {
            String[] names = toStr.split(":");
            if (names != null && names.length == 2) {
                return names[1];
            }
        }

        return callable.getClass().getName();
    }
}
