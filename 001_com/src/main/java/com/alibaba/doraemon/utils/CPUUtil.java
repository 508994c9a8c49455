package com.alibaba.doraemon.utils;

public class CPUUtil {

    /**
     * @return the number of processors available to the process
     */
    public static int getNumCores() {
        // The count can change while the process runs, so read it again rather than keeping it.
        return Runtime.getRuntime().availableProcessors();
    }
}
