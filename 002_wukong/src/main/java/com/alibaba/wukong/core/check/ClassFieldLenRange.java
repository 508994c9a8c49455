/*
 * Runtime field annotation giving inclusive length bounds for a String field or each String list
 * element; the defaults leave either side open.
 */
package com.alibaba.wukong.core.check;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ClassFieldLenRange {
    long minLen() default Long.MIN_VALUE;

    long maxLen() default Long.MAX_VALUE;
}
