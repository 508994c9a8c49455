package com.alibaba.wukong.utils;

/**
 * Unboxes the optional numbers of the wire models: null counts as 0.
 */
public class Utils {

    public static long longValue(Long value) {
        return value == null ? 0L : value;
    }

    public static int intValue(Integer value) {
        return value == null ? 0 : value;
    }
}
