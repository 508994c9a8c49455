package com.selrovel.pack.common;

import java.lang.reflect.Type;

/**
 * A body codec, found by name through CastFactory. Failures throw MarshalException.
 */
public interface Cast {
    /**
     * ServiceFactory passes the list of call arguments as the request body.
     */
    byte[] encode(Object value);

    /**
     * Decodes data as a value of type (a Class or a parameterized List/Map); empty data and Void
     * give null.
     */
    Object cast(byte[] data, Type type);
}
