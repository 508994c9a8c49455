package com.alibaba.doraemon.statistics;

import com.alibaba.doraemon.impl.statistics.aggregate.DurationEvent;

/**
 * Told of each finished offline duration event and of each change of the user account.
 */
public interface StatisticsListener {

    /**
     * The event is complete: mValue and mSubValues hold its final durations.
     */
    void onDurationEvent(DurationEvent event);

    /**
     * uid is the account now in use.
     */
    void onUserChanged(String uid);
}
