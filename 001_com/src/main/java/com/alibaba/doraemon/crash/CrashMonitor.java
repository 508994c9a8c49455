package com.alibaba.doraemon.crash;

/**
 * Calls every registered CrashHandler, in order, on an uncaught exception.
 */
public interface CrashMonitor {

    void registerCrashHandler(CrashHandler crashHandler);

    /**
     * A removed handler is not told of later crashes.
     */
    void unregisterCrashHandler(CrashHandler crashHandler);
}
