/*
 * Static byte helpers for the auth packets: big-endian conversion between numbers and byte arrays,
 * a length-prefixed padding that brings data to a multiple of 16 bytes and its reverse, a 16-bit
 * ones' complement checksum, and small string and random helpers. No method keeps state.
 */
package com.alibaba.wukong.auth;

import java.nio.ByteBuffer;
import java.util.Random;

public class ByteUtils {
    /**
     * Writes the low size bytes of value big-endian; value 258 with size 2 gives {0x01, 0x02}, and
     * higher bytes are dropped when size is below 8.
     */
    static byte[] longToBytes(long value, int size) {
        byte[] bs = new byte[size];
        for (int i = 0; i < bs.length; i++) {
            int bit = (bs.length - 1 - i) * 8;
            bs[i] = (byte) (value >> bit);
        }
        return bs;
    }

    static long bytesToLong(byte[] value) {
        long r = 0;
        for (int i = 0; i < value.length; i++) {
            int bit = (value.length - 1 - i) * 8;
            // The mask keeps only this byte's 8 bits, undoing the sign extension a negative byte
            // gets from the cast; {0x01, 0x02} gives 258.
            r = r | (((long) value[i] << bit) & (255L << bit));
        }
        return r;
    }

    public static byte[] padData(byte[] data, int offset, int length) {
        // The total 1 + length + padCount is always a multiple of 16: length 5 gives (16 - 6) % 16
        // = 10 pad bytes, so 16 in all, and length 15 gives none.
        int padCount = (16 - (length + 1) % 16) % 16;
        byte[] enData = new byte[length + padCount + 1];
        enData[0] = (byte) padCount;
        System.arraycopy(data, offset, enData, 1, length);

        // Throw-away padding
        for (int i = 1 + length; i < enData.length; ++i) {
            enData[i] = (byte) '{';
        }

        return enData;
    }

    public static byte[] unpadData(byte[] deData) {
        // Takes the first byte as the pad count written by padData, dropping it and that many
        // trailing bytes.
        int padCount = deData[0];
        int origDataLength = deData.length - 1 - padCount;
        byte[] outData = new byte[origDataLength];
        System.arraycopy(deData, 1, outData, 0, origDataLength);

        return outData;
    }

    public static short readShort(byte[] bytes, int offset, int length) {
        if (length != 2 || offset + length > bytes.length) {
            throw new IllegalArgumentException("byte array length error, " + length + ", " + offset);
        }

        return (short) ((bytes[offset] << 8) | (bytes[offset + 1] & 0xFF));
    }

    public static int readUnsignedShort(byte[] bytes, int offset, int length) {
        if (length != 2 || offset + length > bytes.length) {
            throw new IllegalArgumentException("byte array length error, " + length + ", " + offset);
        }

        return ((bytes[offset] & 0xFF)  << 8) | (bytes[offset + 1] & 0xFF);
    }

    public static int readInt(byte[] bytes, int offset, int length) {
        if (length != 4 || offset + length > bytes.length) {
            throw new IllegalArgumentException("byte array length error, " + length + ", " + offset);
        }

        int n = 0;

        for (int i = offset; i < offset + length; i++)
        {
            n <<= 8;
            // After the shift the low 8 bits are zero, so XOR acts as OR; bytes are read
            // big-endian.
            n ^= bytes[i] & 0xFF;
        }

        return n;
    }

    public static byte[] toByteArray(ByteBuffer bb) {
        int length = bb.limit();
        byte[] result = new byte[length];
        System.arraycopy(bb.array(), bb.arrayOffset(), result, 0, length);
        return result;
    }

    public static boolean isEmpty(String string) {
        return null == string || string.length() == 0;
    }

    public static int checksum(byte[] words) {
        int sum = 0;
        int len = words.length;

        // Adds bytes in pairs, the first as low byte and the second as high, an odd last byte
        // pairing with zero; carries above 16 bits are folded back each step and the sum is
        // complemented.
        for (int i = 0; i < len; i += 2) {
            sum += (words[i] & 0xff)
                    + ((i + 1 >= len ? 0 : (words[i + 1] << 8) & 0xff00));
            sum = (sum & 0xffff) + (sum >> 16);
        }

        return ~sum & 0xffff;
    }

    public static int randomShort() {
        return new Random().nextInt() & 0xffff;
    }
}
