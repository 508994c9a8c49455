package com.alibaba.wukong.core.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * A thread-safe map whose entries expire a fixed time after their put. A daemon timer removes an
 * expired entry and hands it to the TimeoutHandler even when nobody touches the cache; the handler
 * runs outside the cache's lock. A put on an existing key replaces the entry and restarts its
 * clock; get does not. When maxSize entries are held, a put evicts the oldest one through the
 * handler. Null keys are ignored.
 */
public class TimeoutCache<K, V> {

    /**
     * One timer thread is shared by every cache, and it is a daemon so it never keeps the JVM
     * alive. A slow expiry handler delays expiries in all caches.
     */
    private static final ScheduledThreadPoolExecutor sTimer = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "TimeoutCache");
        t.setDaemon(true);
        return t;
    });

    static {
        // Drops cancelled tasks from the queue at once, so frequent re-puts don't pile up dead
        // tasks until their delay passes.
        sTimer.setRemoveOnCancelPolicy(true);
    }

    /**
     * Names the cache for whoever inspects it in a debugger.
     */
    private final String mName;

    private final int mMaxSize;

    /**
     * Milliseconds, as passed to schedule below.
     */
    private final long mTimeout;

    private final TimeoutHandler<K, V> mHandler;

    /**
     * Insertion order. Because put removes a key before reinserting it, the first entry is always
     * the least recently put, and eviction takes that one.
     */
    private final LinkedHashMap<K, Entry<V>> mEntries = new LinkedHashMap<K, Entry<V>>();

    private static class Entry<V> {
        V value;
        long inTime;
        ScheduledFuture<?> task;
    }

    public TimeoutCache(String name, int maxSize, int timeout, TimeoutHandler<K, V> handler) {
        mName = name;
        mMaxSize = maxSize;
        mTimeout = timeout;
        mHandler = handler;
    }

    public void put(K key, V value) {
        if (null == key) {
            return;
        }
        K evictedKey = null;
        Entry<V> evicted = null;
        synchronized (this) {
            // Removing before reinserting moves a replaced key to the end of the order, so it
            // counts as newest.
            Entry<V> old = mEntries.remove(key);
            if (old != null) {
                // If the old timer is already running, it does not interrupt it; expire's identity
                // check then drops it.
                old.task.cancel(false);
            } else if (mEntries.size() >= mMaxSize) {
                Iterator<Map.Entry<K, Entry<V>>> it = mEntries.entrySet().iterator();
                Map.Entry<K, Entry<V>> oldest = it.next();
                it.remove();
                evictedKey = oldest.getKey();
                evicted = oldest.getValue();
                evicted.task.cancel(false);
            }
            final Entry<V> entry = new Entry<V>();
            entry.value = value;
            entry.inTime = System.currentTimeMillis();
            mEntries.put(key, entry);
            // Scheduled and assigned under the lock, so remove and put never see a null task, and
            // an early firing waits for the lock.
            entry.task = sTimer.schedule(() -> expire(key, entry), mTimeout, TimeUnit.MILLISECONDS);
        }
        // Runs after the lock is released, so the handler may call back into the cache.
        if (evicted != null) {
            mHandler.timeout(evictedKey, evicted.value, evicted.inTime);
        }
    }

    /**
     * Does not refresh inTime or restart the timer.
     */
    public synchronized V get(K key) {
        Entry<V> entry = mEntries.get(key);
        return null == entry ? null : entry.value;
    }

    public synchronized V remove(K key) {
        Entry<V> entry = mEntries.remove(key);
        if (null == entry) {
            return null;
        }
        entry.task.cancel(false);
        return entry.value;
    }

    /**
     * Removes and returns any one entry's value, or null when empty.
     */
    public synchronized V randomFetch() {
        K key = randomKey();
        // remove takes the same lock again, which Java allows for the holding thread.
        return null == key ? null : remove(key);
    }

    /**
     * Returns any one entry's value without removing it, or null when empty.
     */
    public synchronized V randomGet() {
        K key = randomKey();
        return null == key ? null : mEntries.get(key).value;
    }

    private K randomKey() {
        if (mEntries.isEmpty()) {
            return null;
        }
        // Walks the keys linearly, so the cost grows with the number of entries.
        int index = ThreadLocalRandom.current().nextInt(mEntries.size());
        Iterator<K> it = mEntries.keySet().iterator();
        for (int i = 0; i < index; ++i) {
            it.next();
        }
        return it.next();
    }

    private void expire(K key, Entry<V> entry) {
        synchronized (this) {
            // A timer that fired for an entry since replaced or removed finds a different object,
            // or none, and does nothing.
            if (mEntries.get(key) != entry) {
                return;
            }
            mEntries.remove(key);
        }
        // inTime is the put time: put at 1000 with a 5000 ms timeout calls this at about 6000 with
        // inTime 1000.
        mHandler.timeout(key, entry.value, entry.inTime);
    }
}
