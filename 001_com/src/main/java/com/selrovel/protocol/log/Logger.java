/*
 * Logging contract used across the package: one method per level, printf-style Format variants,
 * and errorThrowable for exceptions.
 */
package com.selrovel.protocol.log;

public interface Logger {

    void debug(String msg);

    void debugFormat(String msg, Object... params);

    void warn(String msg);

    void warnFormat(String msg, Object... params);

    void info(String msg);

    void infoFormat(String msg, Object... params);

    void error(String msg);

    void errorThrowable(String msg, Throwable t);
}
