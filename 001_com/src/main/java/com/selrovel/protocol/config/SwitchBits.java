/*
 * Converts between a long and a BitSet in which index i holds bit i of the value.
 */
package com.selrovel.protocol.config;

import java.util.BitSet;

public class SwitchBits {
    public static BitSet toBitSet(long value) {
        BitSet bits = new BitSet();
        int index = 0;
        // The unsigned shift ends negative values after 64 steps; 6 sets indices 1 and 2.
        while (value != 0L) {
            if (value % 2L != 0) {
                bits.set(index);
            }
            ++index;
            value = value >>> 1;
        }
        return bits;
    }

    public static long toLong(BitSet bits) {
        long value = 0L;
        for (int i = 0; i < bits.length(); i++) {
            value += bits.get(i) ? (1L << i) : 0L;
        }
        return value;
    }

}
