/*
 * Holds one global, writable switch that is off by default and shared by all threads.
 */
package com.alibaba.wukong.auth;

public final class MarshalConfig {

    public static boolean enabled = false;
}
