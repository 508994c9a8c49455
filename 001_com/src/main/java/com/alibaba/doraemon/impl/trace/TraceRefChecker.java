/*
 * Finds TraceImpl objects that were garbage-collected after startTrace without endTrace. startRef
 * wraps each trace in a LogWeakReference registered with a static ReferenceQueue and marks it
 * started. endRef marks it ended and forgets it. checkRef drains the queue and, for each collected
 * trace that never ended, throws in debug mode or returns its TraceIdReference tagged with the
 * subject given to startRef.
 */
package com.alibaba.doraemon.impl.trace;

import com.alibaba.doraemon.Doraemon;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class TraceRefChecker {
    private final Map<TraceImpl, LogWeakReference> mCheckRefList = Collections.synchronizedMap(new WeakHashMap<TraceImpl, LogWeakReference>(10));
    /**
     * Static, so references from every checker instance land in one queue and any instance's
     * checkRef drains them all.
     */
    private static final ReferenceQueue<Object> mCheckRefQueue = new ReferenceQueue<Object>();

    public void startRef(String si, TraceIdReference traceIdRef, TraceImpl trace) {
        LogWeakReference logRef = new LogWeakReference(trace, mCheckRefQueue, si, traceIdRef);
        logRef.start();
        // The map holds the TraceImpl weakly and its reference strongly, so a trace never ended
        // can still be collected, and its reference is enqueued for checkRef.
        mCheckRefList.put(trace, logRef);
    }

    public void endRef(TraceImpl trace) {
        LogWeakReference ref = mCheckRefList.get(trace);
        if (null != ref) {
            ref.end();
            mCheckRefList.remove(trace);
        }
    }

    /**
     * poll does not block; with nothing collected the list is empty. In debug mode the first
     * unended reference throws and leaves the rest in the queue.
     */
    public List<TraceIdReference> checkRef() {
        LogWeakReference ref = (LogWeakReference) mCheckRefQueue.poll();
        List<TraceIdReference> errRefs = new ArrayList<TraceIdReference>();
        while (null != ref) {
            if (ref.getState() != LogWeakReference.WEAKREFERENCE_STATE_END) {
                if (Doraemon.getDebugMode()) {
                    throw new RuntimeException("Some Places " + ref.getTag() + " should call endTrace !");
                } else if (null != ref.mTraceIdRef) {
                    errRefs.add(ref.mTraceIdRef);
                    ref.mTraceIdRef.setTag(ref.getTag());
                }
            }
            ref = (LogWeakReference) mCheckRefQueue.poll();
        }
        return errRefs;
    }

    /**
     * Keeps the TraceIdReference strongly, so the trace's counts can still be released after the
     * TraceImpl itself is gone.
     */
    public class LogWeakReference extends WeakReference<TraceImpl> {

        public final static int WEAKREFERENCE_STATE_DEFAULT = 0;
        public final static int WEAKREFERENCE_STATE_START = 1;
        public final static int WEAKREFERENCE_STATE_END = 2;

        private int state = WEAKREFERENCE_STATE_DEFAULT;

        public String mTag = "";

        /**
         * Null when startRef was given a null reference; checkRef then skips it outside debug
         * mode.
         */
        public TraceIdReference mTraceIdRef;

        public LogWeakReference(TraceImpl r, ReferenceQueue<? super TraceImpl> q, String tag, TraceIdReference traceIdRef) {
            super(r, q);
            mTag = tag;
            mTraceIdRef = traceIdRef;
        }

        public void start() {
            state = WEAKREFERENCE_STATE_START;
        }

        public void end() {
            state = WEAKREFERENCE_STATE_END;
        }

        public int getState() {
            return state;
        }

        public String getTag() {
            return mTag;
        }
    }
}
