/*
 * Builds and caches, per class, the reflective description used for marshalling: the public
 * non-static fields carrying FieldId, each with its id and types, plus whether the class declares
 * a method named decode. getClassMeta reads the static concurrent map first and only does
 * reflection on a miss.
 */
package com.alibaba.wukong.auth;

import com.selrovel.idl.FieldId;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ClassMetaCache {

    private static ConcurrentHashMap<Class<?>,ClassMeta> metaCache =
            new ConcurrentHashMap<Class<?>, ClassMeta>();

    public static ClassMeta getClassMeta(Class<?> clazz){
        ClassMeta meta = metaCache.get(clazz);
        if (meta != null) {
            return meta;
        }

        // getDeclaredFields covers only fields declared by clazz itself, not inherited ones, and
        // returns them in no guaranteed order.
        Field[] fields = clazz.getDeclaredFields();
        List<FieldInfo> fieldInfos = new ArrayList<FieldInfo>();
        for (Field field : fields) {
            if (FieldFilter.isSerializableField(field)) {
                FieldInfo fieldInfo = new FieldInfo();
                fieldInfo.field = field;
                fieldInfo.fieldId = field.getAnnotation(FieldId.class).value();
                fieldInfo.fieldType = field.getType();
                fieldInfo.genericType = field.getGenericType();
                fieldInfos.add(fieldInfo);
            }
        }

        // check whether target do has decode method
        boolean hasDecodeMethod = false;
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if ("decode".equals(method.getName())) {
                hasDecodeMethod = true;
                break;
            }
        }

        meta = new ClassMeta(clazz, fieldInfos, hasDecodeMethod);
        // Two threads that miss at once can both build a meta; putIfAbsent keeps the first one
        // stored, and this call still returns its own instance.
        metaCache.putIfAbsent(clazz,meta);
        return meta;
    }

    public static class ClassMeta {
        public Class<?> clazz;
        public List<FieldInfo> fields;
        /**
         * This true default never survives, because the only constructor overwrites it.
         */
        public boolean hasDecodeMethod = true;
        private ClassMeta(Class<?> marshalClass, List<FieldInfo> fields, boolean hasDecodeMethod) {
            this.clazz = marshalClass;
            this.fields = fields;
            this.hasDecodeMethod = hasDecodeMethod;
        }
    }

}
