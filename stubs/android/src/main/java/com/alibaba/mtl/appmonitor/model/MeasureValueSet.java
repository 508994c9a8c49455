package com.alibaba.mtl.appmonitor.model;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the maker's analytics SDK (app monitor): measure values of one record.
 */
public class MeasureValueSet {

    private final Map<String, Double> mValues = new TreeMap<String, Double>();

    public static MeasureValueSet create() {
        return new MeasureValueSet();
    }

    public MeasureValueSet setValue(String name, double value) {
        mValues.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
