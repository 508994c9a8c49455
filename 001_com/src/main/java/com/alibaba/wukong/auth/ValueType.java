/*
 * Eight plain value-kind constants with no fields, whose ordinals follow declaration order.
 */
package com.alibaba.wukong.auth;

public enum ValueType {
    NIL,
    BOOLEAN,
    INTEGER,
    FLOAT,
    ARRAY,
    MAP,
    DATE,
    RAW
}
