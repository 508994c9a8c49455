package com.alibaba.mtl.appmonitor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's analytics SDK (app monitor): the measures of a monitor point.
 */
public class MeasureSet {

    private final List<Measure> mMeasures = new ArrayList<Measure>();

    public static MeasureSet create() {
        return new MeasureSet();
    }

    public MeasureSet addMeasure(Measure measure) {
        mMeasures.add(measure);
        return this;
    }

    public MeasureSet addMeasure(String name) {
        return addMeasure(new Measure(name));
    }

    @Override
    public String toString() {
        return mMeasures.toString();
    }
}
