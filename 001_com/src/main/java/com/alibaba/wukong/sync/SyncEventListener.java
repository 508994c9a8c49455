package com.alibaba.wukong.sync;

/**
 * Hears the server's "too long" sync pushes; registered with SyncEventDispatcher and called on the
 * UI thread before the difference is fetched.
 */
public interface SyncEventListener {

    void onTooLong();

    void onTooLong2();
}
