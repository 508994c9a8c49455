package com.alibaba.wukong.core.log;

/**
 * Receives each event; implementations decide filtering and output.
 */
public interface LogHandler {

    /**
     * Output log content
     * @param e log event
     */
    public void handleLogEvent(LogEvent e);

}
