/*
 * Decides which fields the marshaller uses: true only for a public, non-static field annotated
 * with FieldId; final or transient fields are not excluded.
 */
package com.alibaba.wukong.auth;

import com.selrovel.idl.FieldId;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class FieldFilter {

    public static boolean isSerializableField(Field field) {
        if (!field.isAnnotationPresent(FieldId.class)) {
            return false;
        }

        int modifiers = field.getModifiers();
        if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)) {
            return true;
        }

        return false;
    }
}
