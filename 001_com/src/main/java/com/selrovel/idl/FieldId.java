package com.selrovel.idl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The wire index of a model field; the "p" codec writes and reads fields by this id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldId {
    /**
     * Decoding takes the first field with a matching id, so ids should be unique within a class.
     */
    int value();
}
