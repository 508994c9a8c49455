package com.selrovel.protocol.log;

import java.io.File;

/**
 * Holds process-wide loggers. Until init runs, getLogger and getPerfLogger return the global
 * logger.
 */
public class Loggers {
    private static Logger NOOP_LOGGER = new Logger() {
        public void debug(String arg0) {
        }

        public void errorThrowable(String arg0, Throwable arg1) {
        }

        public void warn(String arg0) {
        }

        public void error(String arg0) {
        }

        public void info(String arg0) {
        }

        public void debugFormat(String arg0, Object... arg1) {
        }

        public void warnFormat(String arg0, Object... arg1) {
        }

        public void infoFormat(String arg0, Object... arg1) {
        }
    };

    /**
     * Replaces the global logger despite the field name. File loggers created later by init
     * delegate to it, but loggers that already exist keep their old delegate.
     */
    public static void setLogger(Logger logger) {
        NOOP_LOGGER = logger;
    }

    private static FileLogger fileLogger;
    private static FileLogger perfLogger;

    /**
     * Safe to call repeatedly. Only the first call creates each logger, so later calls with
     * another rootDir are ignored.
     */
    public static synchronized void init(File rootDir) {
        if (Loggers.fileLogger == null) {
            Loggers.fileLogger = new FileLogger(rootDir, "sdk");
            Loggers.fileLogger.setDelegate(NOOP_LOGGER);
        }

        if (Loggers.perfLogger == null) {
            Loggers.perfLogger = PerfLogger.create(rootDir);
            Loggers.perfLogger.setDelegate(NOOP_LOGGER);
        }
    }

    public static Logger getGlobalLogger() {
        return NOOP_LOGGER;
    }

    public static Logger getLogger() {
        return fileLogger == null ? NOOP_LOGGER : fileLogger;
    }

    public static Logger getPerfLogger() {
        return perfLogger == null ? NOOP_LOGGER : perfLogger;
    }
}
