package com.alibaba.doraemon.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

    /**
     * @return the time as "yyyy-MM-dd HH:mm:ss.SSS", local time zone
     */
    public static String getDateWithMillis(long time) {
        // SimpleDateFormat is not thread-safe, so one is made per call; Locale.US keeps the digits
        // ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
    }
}
