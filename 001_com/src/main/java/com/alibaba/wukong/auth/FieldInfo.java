/*
 * A mutable record of one marshalled field, filled by ClassMetaCache; genericType keeps the type
 * arguments that fieldType erases.
 */
package com.alibaba.wukong.auth;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

public class FieldInfo {

    public Field field;
    public int fieldId;
    public Class<?> fieldType;
    public Type genericType;

}
