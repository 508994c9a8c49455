/*
 * Declares two groups of calls. The offline ones time events keyed by one name or by a module and
 * monitor pair, with sub tasks timed inside them, and a finished event reaches each registered
 * StatisticsListener as a DurationEvent. The online ones commit counts, success and failure rates,
 * registered measures and dimensions, warnings, faults, and page, click and account records. The
 * signatures use the analytics SDK's model types, so callers need those classes to compile.
 */
package com.alibaba.doraemon.statistics;

import android.app.Application;

import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import java.util.Map;
import java.util.Set;

/**
 * Offline duration events (debug and gray modes only, to the listeners) and online statistics
 * (every mode but debug, to the analytics SDK).
 */
public interface Statistics {

    /**
     * A timed event of its own: the start and end of one go through the same instance.
     */
    interface AtomStatistics {

        /**
         * Start and end of one atom event take the same three names as the facade's own duration
         * calls, but run on their own instance.
         */
        void startDurationStatistics(String eventPage, String eventId, String args);

        void endDurationStatistics(String eventPage, String eventId, String args);
    }

    void initTBS(Application application, String ttid, int environment, String appKey, String appSecret);

    void uninitTBS();

    void setUid(String id);

    String getUid();

    /**
     * The key set here is the key the end call must repeat, since a single-key event is known only
     * by that string.
     */
    void startOffLineDurationStatistics(String moduleNameKey);

    void endOffLineDurationStatistics(String moduleNameKey);

    /**
     * DurationEvent counts each started sub key as open until it ends and ignores an end for a sub
     * key it never started.
     */
    void startOffLineSubDurationStatistics(String moduleNameKey, String subTaskKey);

    void endOffLineSubDurationStatistics(String moduleNameKey, String subTaskKey);

    /**
     * The array forms take one sub task name with several event keys, so one step can be timed
     * inside more than one event.
     */
    void startOffLineSubDurationStatistics(String[] moduleNameKeys, String subTaskKey);

    void endOffLineSubDurationStatistics(String[] moduleNameKeys, String subTaskKey);

    /**
     * The module and monitor pair names one event, matching DurationEvent's two-name constructor,
     * where the monitor is null for a single-key event.
     */
    void startOffLineDurationStatistics(String module, String monitor);

    void endOffLineDurationStatistics(String module, String monitor);

    void startOffLineSubDurationStatistics(String module, String monitor, String subTask);

    void endOffLineSubDurationStatistics(String module, String monitor, String subTask);

    void removeOffLineDurationStatistics(String moduleNameKey);

    void reportOffLineDurationStatistics(String moduleNameKey, long value);

    void startDurationStatistics(String eventPage, String eventId, String args);

    void endDurationStatistics(String eventPage, String eventId, String args);

    /**
     * The second form adds a text argument to the counted value.
     */
    void commitCountEvent(String eventPage, String eventId, double value);

    void commitCountEvent(String eventPage, String eventId, String args, double value);

    void commitRateSuccess(String module, String measureName);

    /**
     * A failure takes an error code and message, which a success does not; the overloads below add
     * an event name to both.
     */
    void commitRateFail(String module, String measureName, String errorCode, String errorMsg);

    void commitRateSuccess(String module, String measureName, String eventName);

    void commitRateFail(String module, String measureName, String eventName, String errorCode, String errorMsg);

    void registerMeasure(String module, String monitorPoint, String measureName);

    void register(String module, String measureName, MeasureSet measureSet);

    /**
     * The two register forms differ only in the dimension set; the first takes measures alone.
     */
    void register(String module, String measureName, DimensionSet dimensionSet, MeasureSet measureSet);

    void registerStatEvent(String module, String event, Set<String> dimensions, Set<String> measures);

    void commit(String moduleName, String measureName, DimensionValueSet dimensionValueSet, MeasureValueSet measureValueSet);

    void commitStatEvent(String module, String event, Map<String, String> dimensions, Map<String, Double> measures);

    /**
     * The shorter commit forms take a single value in place of a measure value set, and the last
     * one has no dimensions.
     */
    void commit(String moduleName, String measureName, DimensionValueSet dimensionValueSet, double value);

    void commit(String moduleName, String measureName, double value);

    void commitWarnEvent(String module, String eventArg, String warnLevel, double warnWeight);

    /**
     * The second form adds a list of warning types to the same warning.
     */
    void commitWarnEvent(String module, String eventArg, String warnLevel, double warnWeight, String[] warnTypes);

    void commitFaultEvent(int errcode);

    /**
     * caseType: 2 page enter, 3 page leave, 513 control click, 514 item click, 769 user account,
     * 770 user register, 771 login failed.
     */
    void recordStatistics(int caseType, String statistics, String... args);

    void uploadStatistics();

    AtomStatistics getAtomStatistics();

    /**
     * A registered listener hears of finished offline events and of each change of the user
     * account.
     */
    void registerStatisticsListener(StatisticsListener listener);

    void unregisterStatisticsListener(StatisticsListener listener);
}
