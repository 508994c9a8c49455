package com.alibaba.mtl.appmonitor.model;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the maker's analytics SDK (app monitor): dimension values of one record.
 */
public class DimensionValueSet {

    private final Map<String, String> mValues = new TreeMap<String, String>();

    public static DimensionValueSet create() {
        return new DimensionValueSet();
    }

    public DimensionValueSet setValue(String name, String value) {
        mValues.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
