package com.alibaba.wukong.core.log;

/**
 * Builds events at fixed levels and hands each to one shared handler.
 */
public class LogProcess {

    private LogHandler mLogHandler;

    /**
     * Creates a new LogProcess instance
     * @param handler log output handler
     */
    public LogProcess(LogHandler handler) {

        // The handler doubles as the lock, so a null handler fails at the first log call.
        this.mLogHandler = handler;

    }

    /**
     * Create a debug level log
     * @param content log content
     */
    public void debugLog(String content) {

        // The event is built before taking the lock, so only the handler call is serialized.
        LogEvent debugEvent = new LogEvent(LogLevel.Level_Debug, content);
        // Locks the handler itself, so every LogProcess sharing it serializes with this one.
        synchronized (mLogHandler) {
            mLogHandler.handleLogEvent(debugEvent);
        }

    }

    /**
     * Create an  info level log
     * @param content log content
     */
    public void infoLog(String content) {

        LogEvent infoEvent = new LogEvent(LogLevel.Level_Info, content);
        synchronized (mLogHandler) {
            mLogHandler.handleLogEvent(infoEvent);
        }

    }

    /**
     * Create an  error level log
     * @param content log content
     */
    public void errorLog(String content) {

        LogEvent errorEvent = new LogEvent(LogLevel.Level_Error, content);
        synchronized (mLogHandler) {
            mLogHandler.handleLogEvent(errorEvent);
        }

    }
}
