/*
 * Counts references to one trace id in two kinds: references held by running code, kept both as a
 * total and per thread id, and transfer references held by work handed to another thread that has
 * not started yet. Every change to either count calls each registered listener with this object
 * while the object's monitor is still held, so a listener reads counts that cannot move under it.
 * TraceImpl.init registers a listener that evicts the id once both counts are zero.
 */
package com.alibaba.doraemon.impl.trace;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TraceIdReference {

    /**
     * Per-thread run counts keyed by Thread.getId(); an entry is removed when it falls to zero, so
     * a missing entry means zero.
     */
    private Map<Long, Integer> mThreadRef = new HashMap<Long, Integer>();

    /**
     * Static and shared by every reference; copy-on-write, so each notify loop walks a snapshot
     * and an addListener during a notification cannot break it.
     */
    private static List<TraceIdRefListener> sListeners = new CopyOnWriteArrayList<TraceIdRefListener>();

    private int mTransferRefCount = 0;
    private int mRefCount = 0;

    private String mTraceId;

    private String mTag;

    private static final String TAG = "TraceIdReference";

    protected TraceIdReference(String traceid) {
        mTraceId = traceid;
    }

    /**
     * Returns the calling thread's count, not the total: the first call on a thread returns 1 and
     * the second returns 2, while mRefCount also counts calls from other threads.
     */
    public synchronized int incRef() {
        mRefCount++;
        long threadID = Thread.currentThread().getId();
        Integer ref = mThreadRef.get(threadID);
        if (null == ref) {
            ref = 1;
            mThreadRef.put(threadID, ref);
        } else {
            ref = ref + 1;
            mThreadRef.put(threadID, ref);
        }
        for (TraceIdRefListener listener : sListeners) {
            listener.onTraceIdRefChanged(this);
        }
        return ref;
    }

    /**
     * Returns the calling thread's remaining count, which endTrace uses to decide whether to clear
     * the thread's id. The total and the per-thread count are lowered separately: if thread A
     * called incRef twice and thread B calls decRef, mRefCount goes from 2 to 1 but B gets 0 and
     * logs.
     */
    public synchronized int decRef() {
        int ret = 0;
        if (mRefCount > 0) {
            mRefCount--;
        } else {
            Log.e(TAG, "ref is 0,can't dec");
        }
        long threadID = Thread.currentThread().getId();
        Integer ref = mThreadRef.get(threadID);
        if (null != ref) {
            ref = ref - 1;
            if (ref > 0) {
                mThreadRef.put(threadID, ref);
            } else {
                mThreadRef.remove(threadID);
            }
            ret = ref;
        } else {
            Log.e(TAG, "thread ref is 0,can't dec");
            ret = 0;
        }

        for (TraceIdRefListener listener : sListeners) {
            listener.onTraceIdRefChanged(this);
        }
        return ret;
    }

    public synchronized void incTransferRef() {
        mTransferRefCount++;
        for (TraceIdRefListener listener : sListeners) {
            listener.onTraceIdRefChanged(this);
        }
    }

    /**
     * Floors at zero and logs rather than going negative; listeners are still notified.
     */
    public synchronized void decTransferRef() {
        if (mTransferRefCount > 0) {
            mTransferRefCount--;
        } else {
            Log.e(TAG, "TransferRefCount is 0,can't dec");
        }
        for (TraceIdRefListener listener : sListeners) {
            listener.onTraceIdRefChanged(this);
        }
    }

    public synchronized int getTransferRefCount() {
        return mTransferRefCount;
    }

    public synchronized int getRefCount() {
        return mRefCount;
    }

    public String getTag() {
        return mTag;
    }

    /**
     * Set by TraceRefChecker.checkRef to the subject of a trace that was collected without
     * endTrace, and read back into the error line TraceImpl writes for it.
     */
    public void setTag(String tag) {
        this.mTag = tag;
    }

    public String getTraceId() {
        return mTraceId;
    }

    public interface TraceIdRefListener {
        public void onTraceIdRefChanged(TraceIdReference ref);
    }

    public static synchronized void addListener(TraceIdRefListener listener) {
        sListeners.add(listener);
    }
}
