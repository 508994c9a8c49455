package com.alibaba.mtl.appmonitor;

/**
 * Stand-in for the maker's analytics SDK (app monitor): one timed measure of a monitor point,
 * recorded by AppMonitor at its end.
 */
public class Transaction {

    private final String mModule;
    private final String mMonitorPoint;

    Transaction(String module, String monitorPoint) {
        mModule = module;
        mMonitorPoint = monitorPoint;
    }

    public void begin(String measureName) {
        AppMonitor.begin(this + measureName);
    }

    public void end(String measureName) {
        long duration = AppMonitor.end(this + measureName);
        if (duration >= 0) {
            AppMonitor.record("transaction", mModule, mMonitorPoint, measureName, duration);
        }
    }
}
