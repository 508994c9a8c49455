/*
 * Every public call goes through record, which joins the kind and its fields with spaces into one
 * info log line. begin and end share one synchronized map keyed by
 * module/monitorPoint/measureName, so an end without a matching begin logs nothing, and a second
 * begin for the same key restarts the timing.
 */
package com.alibaba.mtl.appmonitor;

import android.util.Log;

import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's analytics SDK (app monitor), which can't be had here: it uploads
 * nothing, it writes each record it is given to the log under the tag "AppMonitor", and times
 * the begin/end pairs itself.
 */
public class AppMonitor {

    static final String TAG = "AppMonitor";

    private static final Map<String, Long> sBegins = new HashMap<String, Long>();

    static void record(String kind, Object... fields) {
        StringBuilder sb = new StringBuilder(kind);
        for (Object field : fields) {
            sb.append(' ').append(field);
        }
        Log.i(TAG, sb.toString());
    }

    static synchronized void begin(String key) {
        sBegins.put(key, System.currentTimeMillis());
    }

    /**
     * @return milliseconds since the begin of key, or -1 without one
     */
    static synchronized long end(String key) {
        Long start = sBegins.remove(key);
        return start == null ? -1 : System.currentTimeMillis() - start;
    }

    public static void register(String module, String monitorPoint, MeasureSet measures) {
        record("register", module, monitorPoint, measures);
    }

    public static void register(String module, String monitorPoint, MeasureSet measures, DimensionSet dimensions) {
        record("register", module, monitorPoint, measures, dimensions);
    }

    public static class Stat {

        public static void begin(String module, String monitorPoint, String measureName) {
            AppMonitor.begin(module + '/' + monitorPoint + '/' + measureName);
        }

        public static void end(String module, String monitorPoint, String measureName) {
            long duration = AppMonitor.end(module + '/' + monitorPoint + '/' + measureName);
            if (duration >= 0) {
                record("stat", module, monitorPoint, measureName, duration);
            }
        }

        public static void commit(String module, String monitorPoint, DimensionValueSet dimensions, MeasureValueSet measures) {
            record("stat", module, monitorPoint, dimensions, measures);
        }

        public static void commit(String module, String monitorPoint, DimensionValueSet dimensions, double value) {
            record("stat", module, monitorPoint, dimensions, value);
        }

        public static void commit(String module, String monitorPoint, double value) {
            record("stat", module, monitorPoint, value);
        }

        public static Transaction createTransaction(String module, String monitorPoint) {
            return new Transaction(module, monitorPoint);
        }
    }

    public static class Counter {

        public static void commit(String module, String monitorPoint, double value) {
            record("counter", module, monitorPoint, value);
        }

        public static void commit(String module, String monitorPoint, String arg, double value) {
            record("counter", module, monitorPoint, arg, value);
        }
    }

    public static class Alarm {

        public static void commitSuccess(String module, String monitorPoint) {
            record("alarm success", module, monitorPoint);
        }

        public static void commitSuccess(String module, String monitorPoint, String arg) {
            record("alarm success", module, monitorPoint, arg);
        }

        public static void commitFail(String module, String monitorPoint, String errorCode, String errorMsg) {
            record("alarm fail", module, monitorPoint, errorCode, errorMsg);
        }

        public static void commitFail(String module, String monitorPoint, String arg, String errorCode, String errorMsg) {
            record("alarm fail", module, monitorPoint, arg, errorCode, errorMsg);
        }
    }
}
