package com.selrovel.idl;

/**
 * A model that takes its decoded fields itself, one wire index at a time.
 */
public interface Marshal {
    /**
     * Called for each known field id, with the value as PackCast decoded it for the field's
     * declared type.
     */
    void decode(int index, Object value);
}
