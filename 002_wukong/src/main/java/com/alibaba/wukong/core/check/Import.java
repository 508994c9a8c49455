/*
 * Whether an annotated request field must be non-null (NEED) or may be null (OPTIONAL).
 */
package com.alibaba.wukong.core.check;

public enum Import {
    NEED, OPTIONAL;
}
