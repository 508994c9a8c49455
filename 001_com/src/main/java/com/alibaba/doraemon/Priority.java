package com.alibaba.doraemon;

/**
 * Task priority, lowest first: a later constant compares greater and runs earlier.
 */
public enum Priority {
    /**
     * Comparison follows declaration order, so a constant inserted here shifts every later one.
     */
    LOW,
    NORMAL,
    HIGH,
    IMMEDIATE
}
