/*
 * Runtime field annotation giving inclusive numeric bounds for Integer or Long fields and list
 * elements; the defaults leave either side open.
 */
package com.alibaba.wukong.core.check;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ClassFieldValueRange {
    long minValue() default Long.MIN_VALUE;

    long maxValue() default Long.MAX_VALUE;
}
