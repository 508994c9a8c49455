/*
 * Builds one StatisticsImpl on the application context in init and returns that same instance from
 * each getArtifact call; before init, getArtifact returns null.
 */
package com.alibaba.doraemon.impl.statistics;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

public class StatisticsFetcher implements ArtifactFetcher {

    private StatisticsImpl mStatistics;

    @Override
    public Object getArtifact() {
        return mStatistics;
    }

    @Override
    public void init(Context context) {
        mStatistics = new StatisticsImpl(context.getApplicationContext());
    }
}
