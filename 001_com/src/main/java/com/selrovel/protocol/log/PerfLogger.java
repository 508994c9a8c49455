/*
 * Formats one-line performance records as "kind key=value ..." strings and hands each one to the
 * perf logger's infoFormat. The records cover connects, auths, requests, connected events, lookups
 * and uploads. create builds a separate FileLogger named "stat" under a root directory. Every
 * method is static, and the class keeps no state of its own.
 */
package com.selrovel.protocol.log;

import java.io.File;

/**
 * Performance lines of connects, auths, requests, lookups and uploads, written to the "stat"
 * logger (Loggers.getPerfLogger()).
 */
public class PerfLogger {

    /**
     * A new FileLogger is built on each call, so a caller that wants a single log file keeps the
     * returned instance.
     */
    public static FileLogger create(File rootDir) {
        return new FileLogger(rootDir, "stat");
    }

    /**
     * Every public method passes through here, and the args fill the %s placeholders by position.
     */
    private static void log(String format, Object... args) {
        Loggers.getPerfLogger().infoFormat(format, args);
    }

    public static void logConnection(long total, long dns, long socket, boolean reuse, long wtls, boolean success) {
        log("connection total=%s dns=%s socket=%s reuse=%s wtls=%s success=%s", total, dns, socket, reuse, wtls, success);
    }

    public static void logAuth(String regId, String realIp, String host) {
        log("auth regId=%s realIp=%s host=%s", regId, realIp, host);
    }

    public static void logRequest(String uri, long rt, int bytes, int status) {
        log("request uri=%s rt=%s bytes=%s status=%s", uri, rt, bytes, status);
    }

    public static void logConnected(long time, String netType, String netName, String vhost, String pn) {
        log("connected time=%s net=%s name=%s vhost=%s pn=%s", time, netType, netName, vhost, pn);
    }

    public static void recordLookup(long connect, long total, boolean success) {
        log("lookup connect=%s total=%s success=%s", connect, total, success);
    }

    public static void logUploadPerf(int mediaType, long length, long elapsed, boolean success) {
        log("upload type=%s len=%s elapsed=%s success=%s", mediaType, length, elapsed, success);
    }
}
