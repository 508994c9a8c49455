package com.alibaba.doraemon.trace;

import android.os.Message;

import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * A trace: lines written under one trace id, which is carried on to pool tasks, wrapped
 * Runnables and Callables, and Messages. Levels: 0 info, 1 error.
 */
public interface Trace {

    void startTrace(String si, String category, String... others);

    void endTrace();

    void info(String... logInfo);

    void error(String... logInfo);

    void bridge(String parentId, String currentId);

    void bridgeFrom(String parentId);

    void bridgeTo(String currentId);

    /**
     * The wrapped Runnable carries the trace id current at wrapping time to whichever thread runs
     * it.
     */
    Runnable wrapRunnable(Runnable r);

    Callable<?> wrapCallable(Callable<?> callable);

    /**
     * The Message carries the current trace id to its handler, as wrapped tasks do.
     */
    Message obtainMessage(Runnable callback);

    void fill2OutputStream(OutputStream os, String category, int level, Date startDate, Date endDate);

    void fillAll2OutputStream(OutputStream os, int level, Date startDate, Date endDate);

    void fillAll2OutputStream(String uniqueId, OutputStream os, int level, Date startDate, Date endDate);
}
