/*
 * Describes a network connection: NetworkType maps each kind of network to a display label, and
 * ConnectionState pairs a type and a name with a connected flag and an atomic counter of
 * connection attempts.
 */
package com.selrovel.protocol.network;

import java.util.concurrent.atomic.AtomicInteger;

public class NetworkState {
    public enum NetworkType {
        WIFI("wifi"),
        _2G("2G"),
        _3G("3G"),
        _4G("4G"),
        OTHER("Other"),
        NONE("None");

        public String label;

        NetworkType(String s) {
            this.label = s;
        }

        /**
         * Compares labels one by one, case-sensitively, and falls back to NONE instead of failing;
         * for example "4g" or null both yield NONE.
         */
        public static NetworkType fromLabel(String label) {
            for (NetworkType type : values()) {
                if (type.label.equals(label)) {
                    return type;
                }
            }
            return NONE;
        }
    }

    public static class ConnectionState {
        public NetworkType type;
        public String name;
        public boolean connected;
        /**
         * Atomic, so increments from several threads are all counted; after resetAttempts the next
         * incrementAttempts returns 1.
         */
        private AtomicInteger attempts = new AtomicInteger();

        public ConnectionState(NetworkType type, String name) {
            this.type = type;
            this.name = name;
        }

        public int incrementAttempts() {
            return attempts.incrementAndGet();
        }

        public void resetAttempts() {
            attempts.set(0);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("State{");
            // Reads type.label, so type must be set before this is called.
            sb.append("type='").append(type.label).append('\'');
            sb.append(", name='").append(name).append('\'');
            sb.append(", connected=").append(connected);
            sb.append('}');
            return sb.toString();
        }
    }
}
