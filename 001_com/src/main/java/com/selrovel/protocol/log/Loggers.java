/*
 * Holds the process-wide loggers. Until init runs, getLogger and getPerfLogger return the global
 * logger, which by default discards everything. init creates the sdk file logger and the perf
 * logger under rootDir once, each delegating to whatever global logger is set at that moment.
 * Callers that cache getLogger's result before init keep the global logger.
 */
package com.selrovel.protocol.log;

import java.io.File;

public class Loggers {
    /**
     * A default no-op logger, so callers need no null checks before setLogger is called.
     */
    private static Logger globalLogger = new Logger() {
        public void debug(String msg) {
        }

        public void errorThrowable(String msg, Throwable t) {
        }

        public void warn(String msg) {
        }

        public void error(String msg) {
        }

        public void info(String msg) {
        }

        public void debugFormat(String msg, Object... params) {
        }

        public void warnFormat(String msg, Object... params) {
        }

        public void infoFormat(String msg, Object... params) {
        }
    };

    /**
     * Replaces the global logger. File loggers created later by init delegate to it, but loggers
     * that already exist keep their old delegate.
     */
    public static void setLogger(Logger logger) {
        globalLogger = logger;
    }

    private static FileLogger fileLogger;
    private static FileLogger perfLogger;

    /**
     * Synchronized and guarded by null checks, so repeated calls, even with another rootDir, keep
     * the first loggers.
     */
    public static synchronized void init(File rootDir) {
        if (Loggers.fileLogger == null) {
            Loggers.fileLogger = new FileLogger(rootDir, "sdk");
            Loggers.fileLogger.setDelegate(globalLogger);
        }

        if (Loggers.perfLogger == null) {
            Loggers.perfLogger = PerfLogger.create(rootDir);
            Loggers.perfLogger.setDelegate(globalLogger);
        }
    }

    public static Logger getGlobalLogger() {
        return globalLogger;
    }

    public static Logger getLogger() {
        // Returns the sdk file logger once init has run, otherwise the global logger.
        return fileLogger == null ? globalLogger : fileLogger;
    }

    public static Logger getPerfLogger() {
        return perfLogger == null ? globalLogger : perfLogger;
    }
}
