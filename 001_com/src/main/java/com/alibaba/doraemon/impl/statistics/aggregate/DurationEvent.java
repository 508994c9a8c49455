package com.alibaba.doraemon.impl.statistics.aggregate;

import com.alibaba.doraemon.DoraemonLog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An offline duration event: timed from its creation to endEvent, in milliseconds, with sub
 * events timed from their start to their end. It is complete once it has ended and no sub event
 * is still open.
 */
public class DurationEvent {

    private static final String TAG = "DurationEvent";

    /**
     * The key, or the module of a module/monitor event.
     */
    public String mModule;

    /**
     * Null for an event with a single key.
     */
    public String mMonitor;

    /**
     * Set when the object is built, so the event is timed from its creation.
     */
    public long mStartTime = System.currentTimeMillis();

    /**
     * Zero until endEvent. A second endEvent measures again from creation.
     */
    public long mValue;

    public boolean mIsFinished = false;

    /**
     * Sub events started and not yet ended. The event is complete only when this is zero and
     * mIsFinished is set.
     */
    public int mUnFinishedCount = 0;

    /**
     * Ended sub events and their durations, in the order they ended.
     */
    public final Map<String, Long> mSubValues = new LinkedHashMap<String, Long>();

    private final Map<String, Long> mSubStarts = new HashMap<String, Long>();

    public DurationEvent(String key) {
        mModule = key;
    }

    public DurationEvent(String module, String monitor) {
        mModule = module;
        mMonitor = monitor;
    }

    public void endEvent() {
        mValue = System.currentTimeMillis() - mStartTime;
        mIsFinished = true;
    }

    public void startSubEvent(String subKey) {
        mSubStarts.put(subKey, System.currentTimeMillis());
        mUnFinishedCount++;
    }

    /**
     * Ends a started sub event; any other key is ignored.
     */
    public void endSubEvent(String subKey) {
        Long start = mSubStarts.remove(subKey);
        if (start != null) {
            // A key restarted and ended again replaces its value but keeps its first place in the
            // order.
            mSubValues.put(subKey, System.currentTimeMillis() - start);
            mUnFinishedCount--;
        }
    }

    public void printLog() {
        // Prints, for example, "app:launch 120ms {db=30}". The ":monitor" part is left out for a
        // single key.
        DoraemonLog.i(TAG, mModule + (mMonitor == null ? "" : ":" + mMonitor) + " " + mValue + "ms " + mSubValues);
    }
}
