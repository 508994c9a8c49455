package com.alibaba.wukong.core.log;

import java.util.logging.Level;

/**
 * Log levels; a higher value is more severe. Each maps to a java.util.logging level.
 */
public enum LogLevel {
    /**
     * Rank severity with getValue(). Debug maps to FINE, which a java.util.logging logger at its
     * default INFO level hides.
     */
    Level_Debug(1, Level.FINE),
    Level_Info(2, Level.INFO),
    Level_Error(3, Level.SEVERE);

    private final int value;

    private final Level level;

    private LogLevel(int value, Level level) {
        this.value = value;
        this.level = level;
    }

    public int getValue() {
        return value;
    }

    public Level getLevel() {
        return level;
    }
}
