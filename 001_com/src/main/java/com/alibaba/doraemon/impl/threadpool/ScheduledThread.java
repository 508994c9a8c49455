/*
 * Declares delayed and repeating scheduling for a Runnable or Callable: one-shot delay, fixed rate
 * or fixed delay between runs, each returning a Future for cancelling or awaiting.
 */
package com.alibaba.doraemon.impl.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public interface ScheduledThread {
    Future<?> schedule(Runnable command, long delay, TimeUnit unit);
    <V> Future<V> schedule(Callable<V> callable, long delay, TimeUnit unit);
    Future<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit);
    Future<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit);
}
