/*
 * Carries a thread's current trace id over to work that runs on another thread: pool tasks through
 * the ThreadMonitorTask callbacks, Messages through the MessageUtils lifecycle callbacks, and
 * wrapped Runnables and Callables. At hand-off the id is read from the sending thread and stored
 * against the task or Message in mTransferId, and a transfer reference is taken. When the work
 * starts, the id is set on the running thread and the transfer reference is given back. After the
 * work runs, the thread's id is cleared. The constructor has to run before any hand-off is
 * tracked; TraceImpl creates one instance in a static field.
 */
package com.alibaba.doraemon.impl.trace;

import android.os.Message;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.impl.trace.hook.BroadcastIntercept;
import com.alibaba.doraemon.threadpool.ThreadMonitorTask;
import com.alibaba.doraemon.utils.MessageUtils;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class TraceIdTransmitter extends ThreadMonitorTask implements MessageUtils.MessageLifeCycleListener {

    /**
     * Maps a pending task or Message to the trace id it was created under. Entries are removed on
     * execute, cancel or recycle, so the map does not keep finished work. Callers, pool workers and
     * message threads change it at the same time.
     */
    private Map<Object, String> mTransferId = new ConcurrentHashMap<Object, String>();

    /**
     * Passes itself to the THREAD artifact and to MessageUtils so it receives their task and
     * message callbacks, and hooks broadcasts on the application context.
     */
    public TraceIdTransmitter() {
        com.alibaba.doraemon.threadpool.Thread thread = (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
        thread.start(this, null);
        MessageUtils.regMessageExeListener(this);
        BroadcastIntercept.intercept(Doraemon.getContext());
    }

    public static Runnable wrapRunnable(Runnable r) {
        return new RunnableWrapper(r);
    }

    public static Callable<?> wrapCallable(Callable<?> callable) {
        return new CallableWrapper(callable);
    }

    public static Message obtainMessage(Runnable callback) {
        return MessageUtils.obtainMessage(callback);
    }

    @Override
    public void onThreadStart(Object callable, String groupName) {
        // Runs on the submitting thread, so the id read here is the submitter's; with no id,
        // nothing is recorded or counted.
        String traceId = TraceId.getThreadTraceId();
        if (!TextUtils.isEmpty(traceId)) {
            mTransferId.put(callable, traceId);

            TraceIdReference idRef = TraceId.getTraceIdRef(traceId, "t");
            idRef.incTransferRef();
        }
    }

    @Override
    public void onBeforeThreadExecute(Object callable, String groupName) {
        // remove consumes the entry, so a later cancel finds nothing to give back.
        String traceId = mTransferId.remove(callable);
        if (!TextUtils.isEmpty(traceId)) {

            TraceIdReference idRef = TraceId.getTraceIdRef(traceId, "b");
            TraceId.setThreadTraceId(traceId);
            // incRef comes before decTransferRef so the two counts never both read zero in
            // between. With transfer 1 and run 0, the order here goes to 1,1 and then to 1,0. The
            // reverse order would pass through 0,0, and the listener would evict the id while the
            // task starts.
            idRef.incRef();
            idRef.decTransferRef();
        }
    }

    @Override
    public void onAfterThreadExecute(Object callable, String groupName) {
        // Uses the id now on the thread rather than the one stored at submit, so the reference
        // dropped is the one for whatever id the task ends with. A null lookup, such as an id
        // already evicted, skips decRef.
        String traceId = TraceId.getThreadTraceId();
        TraceIdReference idRef = TraceId.sTraceIdRefs.get(traceId);
        if (null != idRef) {
            idRef.decRef();
        }
        // Repeated removal covers an entry left behind if the before-execute callback did not
        // consume it.
        mTransferId.remove(callable);
        TraceId.setThreadTraceId(null);
    }

    @Override
    public void onThreadCanceled(Object callable, String groupName) {
        // A task cancelled before it ran gives back the transfer reference taken at its start.
        String traceId = mTransferId.remove(callable);
        if (!TextUtils.isEmpty(traceId)) {
            TraceIdReference idRef = TraceId.getTraceIdRef(traceId, "c");
            idRef.decTransferRef();
        }
    }

    @Override
    public void onMessageSend(Message message) {
        String traceId = TraceId.getThreadTraceId();
        if (!TextUtils.isEmpty(traceId)) {
            mTransferId.put(message, traceId);
            TraceIdReference idRef = TraceId.getTraceIdRef(traceId, "m");
            idRef.incTransferRef();
        }
    }

    @Override
    public void onMessageBeforeExe(Message message) {
        // Unlike the pool path, no run reference is taken here. If this was the last transfer
        // reference, both counts reach zero at this point, and the listener evicts the id before
        // the message handler runs.
        String traceId = mTransferId.get(message);
        if (!TextUtils.isEmpty(traceId)) {
            TraceIdReference idRef = TraceId.getTraceIdRef(traceId, "e");
            TraceId.setThreadTraceId(traceId);
            idRef.decTransferRef();
        }
        mTransferId.remove(message);
    }

    @Override
    public void onMessageAfterExe(Message message) {
        mTransferId.remove(message);
        TraceId.setThreadTraceId(null);
    }

    @Override
    public void onMessageRecycled(Message message) {
        // A Message recycled without running gives back the transfer reference taken at its send.
        String traceId = mTransferId.remove(message);
        if (!TextUtils.isEmpty(traceId)) {
            TraceIdReference idRef = TraceId.getTraceIdRef(traceId, "e");
            idRef.decTransferRef();
        }
    }

    public static class RunnableWrapper implements Runnable {
        private Runnable mRealRunnable;
        private String mTraceId;

        public RunnableWrapper(Runnable r) {
            this.mRealRunnable = r;

            // Captures the id of the thread that wraps, not the one that later runs; a null or
            // empty id leaves mTraceId null and takes no reference.
            String traceId = TraceId.getThreadTraceId();
            if (!TextUtils.isEmpty(traceId)) {
                mTraceId = traceId;
                TraceIdReference idRef = TraceId.getTraceIdRef(traceId, "r");
                idRef.incTransferRef();
            }
        }

        @Override
        public void run() {
            if (null != mRealRunnable) {
                // The transfer reference is given back before the wrapped run, and no run
                // reference is held while it executes.
                TraceIdReference idRef = TraceId.getTraceIdRef(mTraceId, "r");
                if (!TextUtils.isEmpty(mTraceId)) {
                    idRef.decTransferRef();
                }
                TraceId.setThreadTraceId(idRef.getTraceId());
                try {
                    mRealRunnable.run();
                } finally {
                    // Cleared even when the wrapped run throws, so later work on this thread does
                    // not inherit the id.
                    TraceId.setThreadTraceId(null);
                }
            }
        }

    }

    public static class CallableWrapper implements Callable<Object> {
        private Callable<?> mRealCallable;
        private String mTraceId;

        public CallableWrapper(Callable<?> callable) {
            this.mRealCallable = callable;

            String traceId = TraceId.getThreadTraceId();
            if (!TextUtils.isEmpty(traceId)) {
                mTraceId = traceId;
                TraceIdReference idRef = TraceId.getTraceIdRef(traceId, "r");
                idRef.incTransferRef();
            }
        }

        @Override
        public Object call() throws Exception {
            // Stays null when there is no wrapped callable, so call() then returns null without
            // touching any trace id.
            Object result = null;
            if (null != mRealCallable) {
                TraceIdReference idRef = TraceId.getTraceIdRef(mTraceId, "r");
                if (!TextUtils.isEmpty(mTraceId)) {
                    idRef.decTransferRef();
                }
                TraceId.setThreadTraceId(idRef.getTraceId());
                try {
                    result = mRealCallable.call();
                } finally {
                    TraceId.setThreadTraceId(null);
                }
            }
            return result;
        }
    }
}
