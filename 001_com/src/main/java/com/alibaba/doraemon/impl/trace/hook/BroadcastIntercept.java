package com.alibaba.doraemon.impl.trace.hook;

import android.content.Context;

/**
 * The hook for broadcasts: trace ids ride on pool tasks and Messages only, so there is nothing
 * to install on a receiver's dispatch.
 */
public class BroadcastIntercept {

    /**
     * Does nothing. The context is neither used nor kept.
     */
    public static void intercept(Context context) {
    }
}
