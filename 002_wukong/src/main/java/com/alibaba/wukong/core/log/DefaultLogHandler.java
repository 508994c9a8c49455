package com.alibaba.wukong.core.log;

import java.util.logging.Logger;

/**
 * Forwards events to java.util.logging, dropping any event whose numeric level is below the level
 * given at construction.
 */
public class DefaultLogHandler implements LogHandler {
    private Logger logger = Logger.getLogger(DefaultLogHandler.class.getName());
    private LogLevel mLogLevel;

    /**
     * Create log handler and set log level
     * @param level log level
     */
    public DefaultLogHandler(LogLevel level) {
        mLogLevel = level;
    }

    /**
     * Handle log event
     * @param logEvent log event
     */
    @Override
    public void handleLogEvent(LogEvent logEvent) {

        //Output log if log level is not lower than the setting
        if (logEvent.getIntLevel() >= mLogLevel.getValue()) {
            // The JDK logger applies its own level filter too, so an event must pass both checks;
            // an equal level passes here.
            logger.log(logEvent.getLevel(), logEvent.getContent());
        }

    }
}
