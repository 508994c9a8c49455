package com.selrovel.protocol;

import com.selrovel.protocol.connection.Connection;
import com.selrovel.protocol.log.FileLogger;

/**
 * Settings of the long connection, read where they are used; times are in ms.
 */
public class Config {

    public static String version = "1.0.0";

    /**
     * Copied from version when the class is initialized; assigning version later leaves this value
     * unchanged.
     */
    public static String SDK_VERSION = version;

    public static String VHOST;

    public static String _PN;

    public static String _REG_ID;

    public static String _UID;

    public static String sessionId;

    /**
     * LWP.start reads this right after loading the stored config. If it is false, start returns
     * before any connection is created.
     */
    public static boolean sdkEnabled = true;

    public static Connection.IoType _IO_TYPE = Connection.IoType.BIO;

    /**
     * Timeout of a request that does not set its own.
     */
    public static long DEFAULT_REQUEST_TIMEOUT = 30 * 1000L;

    /**
     * Timeout of heartbeats and pings.
     */
    public static long _REQUEST_TIMEOUT = 20 * 1000L;

    /**
     * Longest timeout of a request that is not retried while there is no network.
     */
    public static long _REQUEST_TIMEOUT_FOR_WIFI = 15 * 1000L;

    public static boolean _BACKUP = true;

    /**
     * How long a retryable request waits before a backup connection is tried.
     */
    public static int _BACKUP_TIMEOUT = 5 * 1000;

    /**
     * Reconnect also after a destroy close.
     */
    public static boolean _KEEP_ALIVE = false;

    public static long _SLAVE_IDLE = 60 * 1000L;

    public static long _SLAVE_PING = 5 * 1000L;

    /**
     * In ms.
     */
    public static int connectTimeout = 15 * 1000;

    /**
     * 0: a read waits as long as the connection is open.
     */
    public static int socketTimeout = 0;

    public static int lookupTimeout = 10 * 1000;

    public static int uploaderVersion = 1;

    public static boolean UPLOAD_LOG_ENABLED = false;

    public static boolean FILE_LOG_PRINT_TRACE = false;

    /**
     * Lines below this level stay out of the log files, but FileLogger still hands them to its
     * delegate.
     */
    public static FileLogger.Level FILE_LOG_LEVEL = FileLogger.Level.INFO;
}
