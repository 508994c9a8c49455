/*
 * Null-safe emptiness checks and a join over an iterator. isNotEmpty is the negation of isEmpty,
 * so null counts as empty.
 */
package com.selrovel.protocol.util;

import java.util.Iterator;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String join(Iterator<String> it, char separator) {
        StringBuilder sb = new StringBuilder();
        while (it.hasNext()) {
            sb.append(it.next());
            // The separator goes only between items, so "a","b" with ',' gives "a,b" and an empty
            // iterator gives "".
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }
}
