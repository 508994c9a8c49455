/*
 * Declares the shared attribute keys. Each Key pairs a name, which is also its toString, with a
 * default that DefaultAttributeMap.attr hands out when the attribute was never set. Every key here
 * except RETRY defaults to null. Reading such a key through booleanAttr therefore gives false
 * until the attribute is set.
 */
package com.selrovel.protocol.attribute;

import com.selrovel.protocol.ConnectionManager;
import com.selrovel.protocol.connection.Connection;
import com.selrovel.protocol.thread.TaskExecutor;

/**
 * Typed keys of the attributes that messages and connections carry.
 */
public interface Attributes {

    /**
     * A key of one attribute; an attribute never set reads as the key's default value.
     */
    final class Key<T> {
        /**
         * Key does not override equals or hashCode, so maps compare keys by identity, and only
         * these shared constants find the same attribute.
         */
        final String name;
        final T defaultValue;

        public Key(String name, T defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    Key<Boolean> ZIP = new Key<Boolean>("zip", null);
    Key<Integer> SIZE_OF_HEADER = new Key<Integer>("size-of-header", null);
    Key<Integer> SIZE_OF_BODY = new Key<Integer>("size-of-body", null);
    Key<Boolean> ENCODE = new Key<Boolean>("encode", null);
    Key<Boolean> HEART_BEAT = new Key<Boolean>("heart-beat", null);
    Key<Boolean> SLAVER = new Key<Boolean>("slaver", null);
    Key<Boolean> PRE_SLAVER = new Key<Boolean>("pre-slaver", null);
    Key<Boolean> ABANDON_NETWORK_FAILED = new Key<Boolean>("abandon-network-failed", null);
    /**
     * Requests are retried unless this is set to false.
     */
    Key<Boolean> RETRY = new Key<Boolean>("retry", true);
    Key<Boolean> REMOTE = new Key<Boolean>("remote", null);
    Key<Boolean> NO_ACK = new Key<Boolean>("no-ack", null);
    Key<Boolean> WIFI_ONLY = new Key<Boolean>("wifi-only", null);
    Key<ConnectionManager.ConnectType> CONNECT_TYPE = new Key<ConnectionManager.ConnectType>("connect-type", null);
    /**
     * The task keys and SEND_BY hold objects rather than flags, so they are read through
     * attr(key).get(), not through booleanAttr or intAttr.
     */
    Key<TaskExecutor.Task> TIMEOUT_TASK = new Key<TaskExecutor.Task>("timeout-task", null);
    Key<TaskExecutor.Task> CONNECTION_READ_TASK = new Key<TaskExecutor.Task>("connection-read-task", null);
    Key<TaskExecutor.Task> CONNECTION_WRITE_TASK = new Key<TaskExecutor.Task>("connection-write-task", null);
    Key<Connection> SEND_BY = new Key<Connection>("send-by", null);
}
