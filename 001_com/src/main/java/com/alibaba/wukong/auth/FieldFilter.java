package com.alibaba.wukong.auth;

import com.selrovel.idl.FieldId;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class FieldFilter {

    /**
     * Only public, non-static fields annotated with FieldId qualify; everything else returns
     * false.
     */
    public static boolean isSerializableField(Field field) {
        if (!field.isAnnotationPresent(FieldId.class)) {
            return Boolean.FALSE;
        }

        int mdf = field.getModifiers();
        if (Modifier.isPublic(mdf) && !Modifier.isStatic(mdf)) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }
}
