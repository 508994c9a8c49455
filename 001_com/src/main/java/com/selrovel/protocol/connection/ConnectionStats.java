/*
 * Times the phases of one connection attempt with Stopwatches on SystemClock.elapsedRealtime and
 * reports them once, through PerfLogger.logConnection, when finish is called. The report carries
 * total, the gap before the socket phase, socket and wtls, plus the reuse and success flags. A
 * zero start or end time means that phase was not timed and yields 0.
 */
package com.selrovel.protocol.connection;

import android.os.SystemClock;

import com.selrovel.protocol.log.PerfLogger;

public class ConnectionStats {

    public Stopwatch total;

    public Stopwatch socket;

    public Stopwatch wtls;

    public Stopwatch tls;

    public Stopwatch register;

    private boolean reuse;

    private boolean success;

    public ConnectionStats() {
        reuse = false;
        total = new Stopwatch("total");
        socket = new Stopwatch("socket");
        wtls = new Stopwatch("wtls");
        tls = new Stopwatch("tls");
        register = new Stopwatch("register");
    }

    public void finish(boolean success) {
        this.success = success;
        // A total already stopped by the caller keeps its end time.
        if (total.getEndTime() == 0) {
            total.stop();
        }
        report();
    }

    public void setReuse(boolean reuse) {
        this.reuse = reuse;
    }

    private void report() {
        long dnsTime = 0;
        // Time between the attempt starting and the socket phase starting: a total start of 1000
        // and a socket start of 1150 give 150 ms, and the result is 0 if either never started.
        if(socket.startTime != 0 && total.startTime != 0) {
            dnsTime = socket.startTime - total.startTime;
        }
        PerfLogger.logConnection(total.elapsed(), dnsTime, socket.elapsed(), reuse, wtls.elapsed(), success);
    }

    public class Stopwatch {

        private String label;

        private long startTime;

        private long endTime;

        Stopwatch(String name) {
            this.label = name;
        }

        public void start() {
            startTime = SystemClock.elapsedRealtime();
        }

        public void stop() {
            endTime = SystemClock.elapsedRealtime();
        }

        public void begin() { start(); }

        public void end() { stop(); }

        @Override
        public String toString() {
            long time = 0;
            if (startTime != 0 && endTime != 0) {
                time = endTime - startTime;
            }
            return String.format("%s=%s", label, time);
        }

        /**
         * A start of 1000 and an end of 1250 give 250; a missing start or end gives 0.
         */
        public long elapsed() {
            long time = 0;
            if (startTime != 0 && endTime != 0) {
                time = endTime - startTime;
            }
            return time;
        }

        public long getEndTime() {
            return endTime;
        }
    }
}
