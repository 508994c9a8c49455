package com.alibaba.doraemon.crash;

/**
 * Told of an uncaught exception before the previous default handler runs.
 */
public interface CrashHandler {

    /**
     * The thread is the one whose exception went uncaught.
     */
    void onCaughtCrash(Thread thread, Throwable throwable);
}
