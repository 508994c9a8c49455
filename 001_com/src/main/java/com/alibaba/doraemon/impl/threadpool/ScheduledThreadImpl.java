/*
 * Forwards each scheduling call unchanged to TaskRunner's singleton, fetched again on every call,
 * so it keeps no state and every instance schedules on one shared pool. Each method returns the
 * Future that TaskRunner gives back.
 */
package com.alibaba.doraemon.impl.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Schedules on TaskRunner's shared pool.
 */
public class ScheduledThreadImpl implements ScheduledThread {

    @Override
    public Future<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return TaskRunner.getInstance().schedule(command, delay, unit);
    }

    @Override
    public <V> Future<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        // The Callable overload keeps the type V, so the caller's Future.get returns the
        // callable's value without a cast.
        return TaskRunner.getInstance().schedule(callable, delay, unit);
    }

    @Override
    public Future<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return TaskRunner.getInstance().scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    @Override
    public Future<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return TaskRunner.getInstance().scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }
}
