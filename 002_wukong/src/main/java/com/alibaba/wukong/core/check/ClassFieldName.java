/*
 * Runtime field annotation marking a field for CheckRequest; attr decides whether a null value is
 * rejected.
 */
package com.alibaba.wukong.core.check;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ClassFieldName {
    String name();

    Import attr();
}
