package com.alibaba.mtl.appmonitor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's analytics SDK (app monitor): the dimension names of a monitor point.
 */
public class DimensionSet {

    private final List<String> mDimensions = new ArrayList<String>();

    public static DimensionSet create() {
        return new DimensionSet();
    }

    public DimensionSet addDimension(String name) {
        mDimensions.add(name);
        return this;
    }

    @Override
    public String toString() {
        return mDimensions.toString();
    }
}
