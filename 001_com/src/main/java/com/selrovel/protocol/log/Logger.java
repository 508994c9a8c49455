package com.selrovel.protocol.log;

/**
 * Logging sink shared by the SDK. Format variants take String.format patterns.
 */
public interface Logger {

    void debug(String arg0);

    void debugFormat(String arg0, Object... arg1);

    void warn(String arg0);

    void warnFormat(String arg0, Object... arg1);

    void info(String arg0);

    void infoFormat(String arg0, Object... arg1);

    void error(String arg0);

    void errorThrowable(String arg0, Throwable arg1);
}
