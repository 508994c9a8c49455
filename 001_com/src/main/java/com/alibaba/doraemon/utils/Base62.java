/*
 * Builds digits from the least significant end by repeated mod and divide by 62, then reverses
 * them; 125 gives remainder 1, then 2, so "21".
 */
package com.alibaba.doraemon.utils;

/**
 * Base 62 text of a number, digits 0-9a-zA-Z, most significant first.
 */
public class Base62 {

    private static final char[] DIGITS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    public static String encode(long value) {
        if (value == 0) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        // The sign is dropped, so -125 also gives "21".
        long rest = Math.abs(value);
        while (rest > 0) {
            sb.append(DIGITS[(int) (rest % 62)]);
            rest /= 62;
        }
        return sb.reverse().toString();
    }
}
