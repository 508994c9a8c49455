/*
 * Lets callers such as CloudSettingImpl.fromModel read optional boxed model fields without null
 * checks.
 */
package com.alibaba.wukong.utils;

/**
 * Unboxing with null read as 0.
 */
public class Utils {
    public static long longValue(Long value) {
        return value == null ? 0L : value;
    }

    public static int intValue(Integer value) {
        return value == null ? 0 : value;
    }
}
