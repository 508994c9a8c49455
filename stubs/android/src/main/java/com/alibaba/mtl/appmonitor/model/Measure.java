package com.alibaba.mtl.appmonitor.model;

/**
 * Stand-in for the maker's analytics SDK (app monitor): a measure's name.
 */
public class Measure {

    private final String mName;

    public Measure(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
