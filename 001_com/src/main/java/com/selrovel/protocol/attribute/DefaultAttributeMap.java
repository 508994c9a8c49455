/*
 * Keeps one mutable Attr holder per key in a ConcurrentHashMap. attr() creates the holder on first
 * use with the key's default. hasAttr, booleanAttr and intAttr only read and never add an entry.
 */
package com.selrovel.protocol.attribute;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe attributes by typed key.
 */
public class DefaultAttributeMap {

    private final ConcurrentHashMap<Attributes.Key<?>, Attr<?>> attrs = new ConcurrentHashMap<Attributes.Key<?>, Attr<?>>();

    public static class Attr<T> {
        private volatile T value;

        Attr(T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }

    /**
     * If two threads add the same new key at once, putIfAbsent keeps the holder that went in first
     * and both threads return it, so a set() on it is seen by all.
     */
    @SuppressWarnings("unchecked")
    public <T> Attr<T> attr(Attributes.Key<T> key) {
        Attr<?> attr = attrs.get(key);
        if (attr == null) {
            attr = new Attr<T>(key.defaultValue);
            Attr<?> old = attrs.putIfAbsent(key, attr);
            if (old != null) {
                attr = old;
            }
        }
        return (Attr<T>) attr;
    }

    /**
     * True when the attribute holds a value, whatever that value is.
     */
    public boolean hasAttr(Attributes.Key<?> key) {
        Attr<?> attr = attrs.get(key);
        return attr != null && attr.get() != null;
    }

    public boolean booleanAttr(Attributes.Key<Boolean> key) {
        return booleanAttr(key, Boolean.TRUE.equals(key.defaultValue));
    }

    public boolean booleanAttr(Attributes.Key<Boolean> key, boolean def) {
        Attr<?> attr = attrs.get(key);
        Object value = attr == null ? null : attr.get();
        // A stored value overrides def; def applies only when there is no holder or the holder
        // holds null.
        return value == null ? def : (Boolean) value;
    }

    public int intAttr(Attributes.Key<Integer> key) {
        Attr<?> attr = attrs.get(key);
        Object value = attr == null ? null : attr.get();
        // Gives 0 for an attribute that is unset or null, so a stored 0 cannot be told apart from
        // absence here; hasAttr can tell them apart.
        return value == null ? 0 : (Integer) value;
    }
}
