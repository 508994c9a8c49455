package com.alibaba.wukong.core.log;

import java.util.logging.Level;

/**
 * Pairs one LogLevel with its text; both getters read through the stored level, so a null level
 * fails on first use.
 */
public class LogEvent {

    private LogLevel mLevel;
    private String mContent;

    /**
     * Create a log event
     * @param level log level
     * @param content log content
     */
    public LogEvent(LogLevel level, String content) {
        mContent = content;
        mLevel = level;
    }

    /**
     * Get log content
     * @return log content
     */
    public String getContent() {
        return mContent;
    }

    /**
     * Get log level value
     * @return log level value
     */
    public int getIntLevel() {
        // Handlers compare this number against their threshold, higher meaning more severe.
        return mLevel.getValue();
    }

    /**
     * Get java log level
     * @return java log level
     */
    public Level getLevel() {
        // Gives the JDK logging Level tied to the same LogLevel, so numeric filtering and JDK
        // output agree.
        return mLevel.getLevel();
    }
}
