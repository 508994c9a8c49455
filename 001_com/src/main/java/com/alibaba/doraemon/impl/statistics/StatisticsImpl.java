/*
 * Implements the Statistics interface on two tracks. Offline duration events are kept only in
 * debug or gray mode: a start call creates a DurationEvent and stores it under a key in
 * mDurationEvents, while mEventsList records the start order so that no more than EVENT_MAX_SIZE
 * events stay pending. Sub-task and end calls find the event by the same key, and once it shows
 * itself finished with no open sub tasks it is handed to every registered StatisticsListener and
 * dropped. Online calls are skipped in debug mode, need the UT package, and forward to AppMonitor
 * or DoraemonUT. Shared state is guarded by synchronizing on mDurationEvents, which also covers
 * mEventsList, and on mListeners.
 */
package com.alibaba.doraemon.impl.statistics;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.impl.statistics.aggregate.DurationEvent;
import com.alibaba.doraemon.impl.statistics.ut.DoraemonUT;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.statistics.StatisticsListener;
import com.alibaba.mtl.appmonitor.AppMonitor;
import com.alibaba.mtl.appmonitor.Transaction;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.Measure;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;
import com.selrovel.protocol.log.BizLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StatisticsImpl implements Statistics {

    /**
     * Log tag for the warnings written when the UT package is missing.
     */
    private static final String TAG = "StatisticsImpl";

    /**
     * Joins module and monitor into one map key, so module "login" with monitor "net" is stored as
     * "login:net". The single-key overloads can reach that same entry by passing "login:net".
     */
    private static final String KEY_SEPARATOR = ":";

    /**
     * Event id passed to DoraemonUT.commitEvent by case 771 of recordStatistics.
     */
    private static final int CUSTOM_STATISTIC_LOGIN_FAIL = 66301;
    /**
     * Event id passed to DoraemonUT.commitPerfEvent by both commitWarnEvent overloads.
     */
    private static final int WARN_EVENT_ID = 66306;

    public final static int CASE_TYPE_ACTIVITY = 0x01;
    public final static int CASE_TYPE_FRAGMENT = 0x02;
    public final static int CASE_TYPE_CUSTOM = 0x03;

    /**
     * Limit on pending offline duration events. The start methods evict the earliest key once the
     * order list grows past it, so at most 20 events stay stored.
     */
    private static final int EVENT_MAX_SIZE = 20;

    /**
     * Read by the online methods, which compare its package name to decide whether a missing UT
     * package throws or only logs a warning.
     */
    private Context mContext;

    //-----------区分界限用来区分离线和在线统计事件-----------------------

    private final List<StatisticsListener> mListeners = new ArrayList<StatisticsListener>();

    /**
     * Pending offline duration events, keyed by either the caller's moduleNameKey or module + ":"
     * + monitor. Every read and write of this map and of mEventsList happens inside synchronized
     * (mDurationEvents).
     */
    private final Map<String, DurationEvent> mDurationEvents = new HashMap<String, DurationEvent>();
    /**
     * Start order of the keys in mDurationEvents, oldest first. Each key appears once, and the
     * list changes only under the mDurationEvents lock, so it always lists the same keys as the
     * map.
     */
    private final List<String> mEventsList = new ArrayList<String>();

    /**
     * The context is handed to DoraemonUT and also kept here for the package-name checks.
     */
    public StatisticsImpl(Context context) {
        DoraemonUT.setContext(context);
        mContext = context;
    }

    @Override
    public void initTBS(Application application, String ttid, int environment, String appKey, String appSecret) {
        // Straight pass-through to DoraemonUT, with none of the mode or UT-package checks the
        // reporting methods make.
        DoraemonUT.init(application, ttid, environment, appKey, appSecret);
    }

    @Override
    public void uninitTBS() {
        DoraemonUT.uninit();
    }

    @Override
    public void setUid(String id) {
        DoraemonUT.setCurrentUserId(id);
    }

    @Override
    public String getUid() {
        return DoraemonUT.getCurrentUserId();
    }

    @Override
    public void startOffLineDurationStatistics(String moduleNameKey) {
        if (TextUtils.isEmpty(moduleNameKey)) {
            return;
        }

        // Offline events are collected only in debug or gray mode. In every other mode, each
        // offline start, end and sub-task call returns here without touching the map.
        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        DurationEvent statEvent = new DurationEvent(moduleNameKey);

        synchronized (mDurationEvents) {
            // If the same key is started again, put replaces the pending event and the key moves
            // to the end of the list, so the list holds each key once.
            mDurationEvents.put(moduleNameKey, statEvent);
            mEventsList.remove(moduleNameKey);
            mEventsList.add(moduleNameKey);

            // Example: with 20 keys stored, a 21st distinct key brings the size to 21. Index 0,
            // the earliest start still pending, is then removed from both the list and the map, so
            // a later end call for it finds nothing and reports nothing.
            if (mEventsList.size() > EVENT_MAX_SIZE) {
                String oldestKey = mEventsList.remove(0);
                mDurationEvents.remove(oldestKey);
            }
        }
    }

    @Override
    public void endOffLineDurationStatistics(String moduleNameKey) {
        if (TextUtils.isEmpty(moduleNameKey)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        // A key that was never started, was evicted or removed, or was already reported misses
        // here, and the end call does nothing.
        synchronized (mDurationEvents) {
            DurationEvent statEvent = mDurationEvents.get(moduleNameKey);

            if (statEvent != null) {
                statEvent.endEvent();

                // endEvent alone does not report. The event is handed on only when mIsFinished is
                // set and mUnFinishedCount is zero. Otherwise it stays stored, and a later
                // sub-task end on the same key can pass this same check and report it.
                if (statEvent.mIsFinished && statEvent.mUnFinishedCount == 0) {
                    // Listeners run while both the mDurationEvents lock and the mListeners lock
                    // are held, taken in that order. Every other offline call waits until all
                    // listeners return.
                    synchronized (mListeners) {
                        for (StatisticsListener listener : mListeners) {
                            listener.onDurationEvent(statEvent);
                        }
                    }

                    // The event is removed only after notifying, so it is reported once and its
                    // key stops counting toward EVENT_MAX_SIZE.
                    mDurationEvents.remove(moduleNameKey);
                    mEventsList.remove(moduleNameKey);
                }
            }
        }
    }

    @Override
    public void startOffLineSubDurationStatistics(String moduleNameKey, String subTaskKey) {
        if (TextUtils.isEmpty(moduleNameKey) || TextUtils.isEmpty(subTaskKey)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        synchronized (mDurationEvents) {
            DurationEvent statEvent = mDurationEvents.get(moduleNameKey);

            // A sub task attaches only to an event already started under this key. If no such
            // event exists, the call is dropped.
            if (statEvent != null) {
                statEvent.startSubEvent(subTaskKey);
            }
        }
    }

    @Override
    public void endOffLineSubDurationStatistics(String moduleNameKey, String subTaskKey) {
        if (TextUtils.isEmpty(moduleNameKey) || TextUtils.isEmpty(subTaskKey)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        synchronized (mDurationEvents) {
            DurationEvent statEvent = mDurationEvents.get(moduleNameKey);

            if (statEvent != null) {
                statEvent.endSubEvent(subTaskKey);

                // Same completion check as the main end call, so this sub-task end can be the step
                // that completes an event and hands it to the listeners.
                if (statEvent.mIsFinished && statEvent.mUnFinishedCount == 0) {
                    synchronized (mListeners) {
                        for (StatisticsListener listener : mListeners) {
                            listener.onDurationEvent(statEvent);
                        }
                    }

                    mDurationEvents.remove(moduleNameKey);
                    mEventsList.remove(moduleNameKey);
                }
            }
        }
    }

    @Override
    public void startOffLineSubDurationStatistics(String[] moduleNameKeys, String subTaskKey) {
        if (moduleNameKeys == null || moduleNameKeys.length == 0 || TextUtils.isEmpty(subTaskKey)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }


        // All keys are handled under one lock, so no other thread can start, end or evict any of
        // these events while the loop runs. Null or unknown entries simply miss in the map.
        synchronized (mDurationEvents) {
            for (String moduleNameKey : moduleNameKeys) {
                DurationEvent statEvent = mDurationEvents.get(moduleNameKey);

                if (statEvent != null) {
                    statEvent.startSubEvent(subTaskKey);
                }
            }
        }
    }

    @Override
    public void endOffLineSubDurationStatistics(String[] moduleNameKeys, String subTaskKey) {
        if (moduleNameKeys == null || moduleNameKeys.length == 0 || TextUtils.isEmpty(subTaskKey)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }


        synchronized (mDurationEvents) {
            for (String moduleNameKey : moduleNameKeys) {
                DurationEvent statEvent = mDurationEvents.get(moduleNameKey);
                if (statEvent != null) {
                    statEvent.endSubEvent(subTaskKey);

                    // Each key is checked on its own. One sub-task end can therefore complete and
                    // report several events in a single call, each removed from both collections.
                    if (statEvent.mIsFinished && statEvent.mUnFinishedCount == 0) {
                        synchronized (mListeners) {
                            for (StatisticsListener listener : mListeners) {
                                listener.onDurationEvent(statEvent);
                            }
                        }

                        mDurationEvents.remove(moduleNameKey);
                        mEventsList.remove(moduleNameKey);
                    }
                }
            }
        }
    }

    @Override
    public void startOffLineDurationStatistics(String module, String monitor) {
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitor)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        // The event receives module and monitor separately but is stored under the joined key. The
        // end and sub-task methods must pass the same pair to find it.
        DurationEvent statEvent = new DurationEvent(module, monitor);
        String monitorKey = module + KEY_SEPARATOR + monitor;

        synchronized (mDurationEvents) {
            mDurationEvents.put(monitorKey, statEvent);
            mEventsList.remove(monitorKey);
            mEventsList.add(monitorKey);

            // Same eviction rule as the single-key start, applied to joined keys. Both kinds share
            // one list and one limit of 20.
            if (mEventsList.size() > EVENT_MAX_SIZE) {
                String oldestKey = mEventsList.remove(0);
                mDurationEvents.remove(oldestKey);
            }
        }
    }

    @Override
    public void endOffLineDurationStatistics(String module, String monitor) {
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitor)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        // Rebuilds the start method's key. Parts that contain ":" can meet: module "a:b" with
        // monitor "c" and module "a" with monitor "b:c" both give "a:b:c".
        String monitorKey = module + KEY_SEPARATOR + monitor;
        synchronized (mDurationEvents) {
            DurationEvent statEvent = mDurationEvents.get(monitorKey);

            if (statEvent != null) {
                statEvent.endEvent();

                if (statEvent.mIsFinished && statEvent.mUnFinishedCount == 0) {
                    synchronized (mListeners) {
                        for (StatisticsListener listener : mListeners) {
                            listener.onDurationEvent(statEvent);
                        }
                    }

                    // Both collections drop the joined key together, so the order list never keeps
                    // a key the map has lost.
                    mDurationEvents.remove(monitorKey);
                    mEventsList.remove(monitorKey);
                }
            }
        }
    }

    @Override
    public void startOffLineSubDurationStatistics(String module, String monitor, String subTask) {
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitor) || TextUtils.isEmpty(subTask)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        // Same joined key as the two-part start, so the sub task attaches to that event only if
        // the start happened and it has not been evicted.
        String monitorKey = module + KEY_SEPARATOR + monitor;
        synchronized (mDurationEvents) {
            DurationEvent statEvent = mDurationEvents.get(monitorKey);

            if (statEvent != null) {
                statEvent.startSubEvent(subTask);
            }
        }
    }

    @Override
    public void endOffLineSubDurationStatistics(String module, String monitor, String subTask) {
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitor) || TextUtils.isEmpty(subTask)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        String monitorKey = module + KEY_SEPARATOR + monitor;
        synchronized (mDurationEvents) {
            DurationEvent statEvent = mDurationEvents.get(monitorKey);

            if (statEvent != null) {
                statEvent.endSubEvent(subTask);

                // A sub-task end that completes the event reports and removes it, just as the main
                // end does.
                if (statEvent.mIsFinished && statEvent.mUnFinishedCount == 0) {
                    synchronized (mListeners) {
                        for (StatisticsListener listener : mListeners) {
                            listener.onDurationEvent(statEvent);
                        }
                    }

                    mDurationEvents.remove(monitorKey);
                    mEventsList.remove(monitorKey);
                }
            }
        }
    }

    @Override
    public void removeOffLineDurationStatistics(String moduleNameKey) {
        // No mode check is made here, so removal runs in any mode, although events are stored only
        // in debug or gray mode.
        if (TextUtils.isEmpty(moduleNameKey)) {
            return;
        }

        synchronized (mDurationEvents) {
            // The key leaves the order list too, so its stale place cannot evict a later event.
            mDurationEvents.remove(moduleNameKey);
            mEventsList.remove(moduleNameKey);
        }

    }

    @Override
    public void reportOffLineDurationStatistics(String moduleNameKey, long value) {
        if (TextUtils.isEmpty(moduleNameKey)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        // The event is built only to log one value. It is not stored, does not count toward
        // EVENT_MAX_SIZE and is not passed to listeners.
        DurationEvent statEvent = new DurationEvent(moduleNameKey);
        statEvent.mValue = value;
        statEvent.printLog();
    }

    //-----------区分界限用来区分离线和在线统计事件-----------------------

    @Override
    public void startDurationStatistics(String eventPage, String eventId, String args) {
        // Online reporting reverses the offline rule: it is skipped only in debug mode and runs in
        // gray and every other mode.
        if (TextUtils.isEmpty(eventPage) || TextUtils.isEmpty(eventId)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        // Without the UT package, the package name decides the outcome. For the package named in
        // the literal the call throws a RuntimeException; for any other package it logs a warning
        // and returns without reporting.
        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }
            DoraemonLog.w(TAG, "please add UT module");
            return;
        }

        // The begin is sent with eventPage, eventId and args as given. endDurationStatistics below
        // forwards its own three values to AppMonitor.Stat.end.
        AppMonitor.Stat.begin(eventPage, eventId, args);
    }

    @Override
    public void endDurationStatistics(String eventPage, String eventId, String args) {
        if (TextUtils.isEmpty(eventPage) || TextUtils.isEmpty(eventId)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }
            DoraemonLog.w(TAG, "please add UT module");
            return;
        }

        AppMonitor.Stat.end(eventPage, eventId, args);
    }

    @Override
    public void commitCountEvent(String eventPage, String eventId, double value) {
        // Only the page and the id are required. The value is forwarded unchanged, including zero
        // or negative numbers.
        if (TextUtils.isEmpty(eventPage) || TextUtils.isEmpty(eventId)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }
            DoraemonLog.w(TAG, "please add UT module");
            return;
        }

        AppMonitor.Counter.commit(eventPage, eventId, value);
    }

    @Override
    public void commitCountEvent(String eventPage, String eventId, String args, double value) {
        if (TextUtils.isEmpty(eventPage) || TextUtils.isEmpty(eventId)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }
            DoraemonLog.w(TAG, "please add UT module");
            return;
        }

        // Same as the three-argument count, with args also passed to AppMonitor.Counter.
        AppMonitor.Counter.commit(eventPage, eventId, args, value);

    }

    @Override
    public void commitRateSuccess(String module, String measureName) {
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(measureName)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }
            DoraemonLog.w(TAG, "please add UT module");
            return;
        }

        // Success goes to AppMonitor.Alarm under module and measureName. No other value is sent in
        // this overload.
        AppMonitor.Alarm.commitSuccess(module, measureName);
    }

    @Override
    public void commitRateFail(String module, String measureName, String errorCode, String errorMsg) {
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(measureName)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }
            DoraemonLog.w(TAG, "please add UT module");
            return;
        }

        // errorCode and errorMsg are forwarded without any emptiness check; only module and
        // measureName are required.
        AppMonitor.Alarm.commitFail(module, measureName, errorCode, errorMsg);
    }

    @Override
    public void commitRateSuccess(String module, String measureName, String eventName) {
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(measureName)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }
            DoraemonLog.w(TAG, "please add UT module");
            return;
        }

        // Adds eventName to the success report. eventName itself is not checked for emptiness.
        AppMonitor.Alarm.commitSuccess(module, measureName, eventName);
    }

    @Override
    public void commitRateFail(String module, String measureName, String eventName, String errorCode, String errorMsg) {
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(measureName)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }
            DoraemonLog.w(TAG, "please add UT module");
            return;
        }

        // Fail report carrying eventName plus the error pair, all forwarded as given.
        AppMonitor.Alarm.commitFail(module, measureName, eventName, errorCode, errorMsg);
    }

    @Override
    public void registerMeasure(String module, String monitorPoint, String measureName) {
        // Unlike the commit methods, the registration methods test for the UT package before the
        // arguments and the mode. In the listed package, a missing UT module therefore throws even
        // for empty arguments or in debug mode.
        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }
            DoraemonLog.w(TAG, "please add UT module");
            return;
        }
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(monitorPoint)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        // The set is built around measureName alone. measureName is not checked for emptiness;
        // only module and monitorPoint are.
        MeasureSet measureSet = MeasureSet.create();
        Measure measure = new Measure(measureName);

        measureSet.addMeasure(measure);
        AppMonitor.register(module, monitorPoint, measureSet);
    }

    @Override
    public void register(String module, String measureName, MeasureSet measureSet) {
        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }
            DoraemonLog.w(TAG, "please add UT module");
            return;
        }

        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(measureName)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        // The caller's measureSet is passed through as given, without a null check.
        AppMonitor.register(module, measureName, measureSet);
    }

    @Override
    public void register(String module, String measureName, DimensionSet dimensionSet, MeasureSet measureSet) {
        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }
            DoraemonLog.w(TAG, "please add UT module");
            return;
        }

        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(measureName)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        // AppMonitor.register takes the measure set before the dimension set, the reverse of this
        // method's parameter order.
        AppMonitor.register(module, measureName, measureSet, dimensionSet);
    }

    @Override
    public void registerStatEvent(String module, String event, Set<String> dimensions, Set<String> measures) {
        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }
            DoraemonLog.w(TAG, "please add UT module");
            return;
        }

        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(event)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        // A null or empty dimension collection becomes a null DimensionSet rather than an empty
        // one. The measures below follow the same rule.
        DimensionSet dimensionSet = null;
        if (null != dimensions && dimensions.size() > 0) {
            dimensionSet = DimensionSet.create();

            for (String dimension : dimensions) {
                dimensionSet.addDimension(dimension);
            }
        }

        MeasureSet measureSet = null;
        if (null != measures && measures.size() > 0) {
            measureSet = MeasureSet.create();

            for (String measure : measures) {
                measureSet.addMeasure(measure);
            }
        }

        // Goes through this class's four-argument register, which repeats the UT, argument and
        // mode checks before calling AppMonitor.
        register(module, event, dimensionSet, measureSet);
    }


    @Override
    public void commit(String moduleName, String measureName, DimensionValueSet dimensionValueSet, MeasureValueSet measureValueSet) {
        // The commit methods check the arguments and the mode first and the UT package last, so
        // empty arguments or debug mode return before any throw.
        if (TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(measureName)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }
            DoraemonLog.w(TAG, "please add UT module");
            return;
        }

        // The value sets are forwarded as supplied by the caller. The map-based commitStatEvent
        // below builds them itself.
        AppMonitor.Stat.commit(moduleName, measureName, dimensionValueSet, measureValueSet);
    }

    @Override
    public void commitStatEvent(String module, String event, Map<String, String> dimensions, Map<String, Double> measures) {
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(event)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }
            DoraemonLog.w(TAG, "please add UT module");
            return;
        }

        DimensionValueSet dimensionValueSet = null;
        if (null != dimensions && dimensions.size() > 0) {
            dimensionValueSet = DimensionValueSet.create();

            // Each entry becomes one named dimension value. A null or empty map leaves
            // dimensionValueSet null, and null is what AppMonitor receives.
            for (Map.Entry<String, String> entry : dimensions.entrySet()) {
                dimensionValueSet.setValue(entry.getKey(), entry.getValue());
            }
        }

        MeasureValueSet measureValueSet = null;
        if (null != measures && measures.size() > 0) {
            measureValueSet = MeasureValueSet.create();

            // Each measure entry becomes one named value. A null or empty map leaves
            // measureValueSet null in the same way.
            for (Map.Entry<String, Double> entry : measures.entrySet()) {
                measureValueSet.setValue(entry.getKey(), entry.getValue());
            }
        }
        AppMonitor.Stat.commit(module, event, dimensionValueSet, measureValueSet);
    }

    @Override
    public void commit(String moduleName, String measureName, DimensionValueSet dimensionValueSet, double value) {
        if (TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(measureName)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }
            DoraemonLog.w(TAG, "please add UT module");
            return;
        }

        // Single measured value tagged with the supplied dimensions. The dimension set is passed
        // as given and may be null.
        AppMonitor.Stat.commit(moduleName, measureName, dimensionValueSet, value);

    }

    @Override
    public void commit(String moduleName, String measureName, double value) {
        if (TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(measureName)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }
            DoraemonLog.w(TAG, "please add UT module");
            return;
        }

        // Single value with no dimensions, under moduleName and measureName.
        AppMonitor.Stat.commit(moduleName, measureName, value);
    }

    @Override
    public void commitWarnEvent(String module, String eventArg, String warnLevel, double warnWeight) {

        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(eventArg)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }
            DoraemonLog.w(TAG, "please add UT module");
            return;
        }

        // Sends the fixed WARN_EVENT_ID together with the caller's argument, level and weight.
        DoraemonUT.commitPerfEvent(module, WARN_EVENT_ID, eventArg, warnLevel, warnWeight);
    }

    @Override
    public void commitWarnEvent(String module, String eventArg, String warnLevel, double warnWeight, String[] warnTypes) {
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(eventArg)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }
            DoraemonLog.w(TAG, "please add UT module");
            return;
        }

        // Same event id as the overload above, with warnTypes passed through as well.
        DoraemonUT.commitPerfEvent(module, WARN_EVENT_ID, eventArg, warnLevel, warnWeight, warnTypes);
    }

    @Override
    public void commitFaultEvent(int errcode) {
        // Fault events skip the mode and UT-package checks, so they are logged and passed to
        // BizLogger in every running mode.
        DoraemonLog.d("FaultEvent", "fault event errorCode ====>" + errcode);
        BizLogger.logErrCode(errcode);
    }

    @Override
    public void recordStatistics(int caseType, String statistics, String... args) {
        // caseType is compared against literal values. Any value not listed falls to default and
        // records nothing, and no case applies a mode or UT-package check.
        switch (caseType) {
            // page enter
            case 2:
                // Only args[0] is used and any extra arguments are ignored. A null or empty array
                // selects the one-argument overload.
                if (null != args && args.length > 0) {
                    DoraemonUT.enterPage(statistics, args[0]);
                } else {
                    DoraemonUT.enterPage(statistics);
                }
                break;

            // page leave
            case 3:
                if (null != args && args.length > 0) {
                    DoraemonUT.leavePage(statistics, args[0]);
                } else {
                    DoraemonUT.leavePage(statistics);
                }
                break;

            // control click
            case 513:
                // The args array is passed through unchanged, whether it is full, empty or null.
                DoraemonUT.ctrlClicked(statistics, args);
                break;

            // item click, optional position in args[0]
            case 514: {
                // position defaults to 0. args[0] must be decimal integer text such as "3",
                // because Integer.parseInt throws NumberFormatException for anything else and the
                // exception propagates to the caller.
                int position = 0;
                if (args.length > 0) {
                    position = Integer.parseInt(args[0]);
                }
                DoraemonUT.itemClicked(statistics, position);
                break;
            }

            // user account changed
            case 769:
                // The account update runs even for an empty value, but listeners hear of the
                // change only when statistics is non-empty.
                DoraemonUT.updateUserAccount(statistics);
                if(!TextUtils.isEmpty(statistics)){
                    synchronized (mListeners){
                        if(mListeners.size() > 0){
                            for(StatisticsListener listener : mListeners){
                                listener.onUserChanged(statistics);
                            }
                        }
                    }
                }
                break;

            // user register
            case 770:
                DoraemonUT.userRegister(statistics);
                break;

            // login failed
            case 771:
                // args[0], when present, is sent as the event's extra argument; otherwise null is
                // sent under the same event id.
                if (args.length > 0) {
                    DoraemonUT.commitEvent(CUSTOM_STATISTIC_LOGIN_FAIL, statistics, args[0]);
                } else {
                    DoraemonUT.commitEvent(CUSTOM_STATISTIC_LOGIN_FAIL, statistics, null);
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void uploadStatistics() {
        // A forced upload needs the UT package but has no mode check, so it also runs in debug
        // mode.
        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }
            DoraemonLog.w(TAG, "please add UT module");
            return;
        }
        DoraemonUT.forceUpload();
    }

    //---------------------基础能力接口--------------------------------

    @Override
    public AtomStatistics getAtomStatistics() {
        // Each call returns a new object with its own transaction field. Starts and ends pair up
        // only when they go through the same returned instance.
        return new AtomStatistics() {

            Transaction transaction;

            @Override
            public void startDurationStatistics(String eventPage, String eventId, String args) {
                if (TextUtils.isEmpty(eventPage) || TextUtils.isEmpty(eventId)) {
                    return;
                }

                if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                    return;
                }

                if (!DoraemonUT.sHasUTPkg) {
                    if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                        throw new RuntimeException("please add UT module !");
                    }
                    DoraemonLog.w(TAG, "please add UT module");
                    return;
                }

                // A second start on the same instance replaces transaction without ending the
                // earlier one, so only the newest transaction can be ended.
                transaction = AppMonitor.Stat.createTransaction(eventPage, eventId);
                transaction.begin(args);
            }

            @Override
            public void endDurationStatistics(String eventPage, String eventId, String args) {
                if (TextUtils.isEmpty(eventPage) || TextUtils.isEmpty(eventId)) {
                    return;
                }

                if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                    return;
                }

                if (!DoraemonUT.sHasUTPkg) {
                    if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                        throw new RuntimeException("please add UT module !");
                    }
                    DoraemonLog.w(TAG, "please add UT module");
                    return;
                }

                // An end without a successful start finds transaction null and does nothing.
                // eventPage and eventId are only validated and are not used to choose the
                // transaction. transaction is not cleared afterwards, so a repeated end calls end
                // on the same one again.
                if (null != transaction) {
                    transaction.end(args);
                }
            }
        };

    }

    @Override
    public void registerStatisticsListener(StatisticsListener listener) {
        synchronized (mListeners) {
            // Duplicates are not filtered, so a listener added twice is notified twice for each
            // event.
            mListeners.add(listener);
        }
    }

    @Override
    public void unregisterStatisticsListener(StatisticsListener listener) {
        synchronized (mListeners) {
            // ArrayList.remove drops only the first matching entry, so a listener added twice must
            // be removed twice.
            mListeners.remove(listener);
        }
    }

}
