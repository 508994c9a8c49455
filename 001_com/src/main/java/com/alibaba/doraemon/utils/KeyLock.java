package com.alibaba.doraemon.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock per key: callers of different keys do not wait for each other. A key's lock is
 * dropped once no caller holds or waits for it.
 */
public class KeyLock<K> {

    private final Map<K, KeyEntry> mLocks = new HashMap<K, KeyEntry>();

    private static class KeyEntry {
        final ReentrantLock mLock = new ReentrantLock();
        int mUsers = 0;
    }

    public void lock(K key) {
        KeyEntry entry;
        synchronized (mLocks) {
            entry = mLocks.get(key);
            if (entry == null) {
                entry = new KeyEntry();
                mLocks.put(key, entry);
            }
            // Counted under the map lock and before waiting, so an unlock by the current holder
            // cannot remove the entry a waiter is about to lock.
            entry.mUsers++;
        }
        entry.mLock.lock();
    }

    public void unlock(K key) {
        KeyEntry entry;
        synchronized (mLocks) {
            entry = mLocks.get(key);
            // Unlocking a key that no one locked does nothing.
            if (entry == null) {
                return;
            }
            // The last user takes the entry out of the map; a later caller gets a new entry.
            if (--entry.mUsers == 0) {
                mLocks.remove(key);
            }
        }
        // Released outside the map lock, so other keys never wait on this one.
        entry.mLock.unlock();
    }
}
