/*
 * Writes the log lines of one trace to a per-category FileLogger and into an in-memory cache
 * shared per trace id. startTrace binds the instance to a trace reference and to the current
 * thread; info, bridge and error write lines; endTrace releases the reference, and in debug mode
 * logging with no trace id throws. The cache keeps the recent lines of up to CACHE_LOG_NUM ids,
 * and an error flushes a trace's collected lines to the logger at level 1. The static init must be
 * called to register the listener that drops a trace id once no reference remains. Each startTrace
 * also asks the shared TraceRefChecker for traces collected without endTrace and releases their
 * references.
 */
package com.alibaba.doraemon.impl.trace;

import android.os.Message;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.trace.Trace;
import com.alibaba.doraemon.utils.CommonUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class TraceImpl implements Trace {
    private static final String TAG = "Trace";
    private static final String WRITE_TO_FILE_LOG_B = "B";
    private static final String WRITE_TO_FILE_LOG_I = "I";
    private static final String WRITE_TO_FILE_LOG_T = "T";
    private static final String WRITE_TO_FILE_LOG_E = "E";

    private TraceIdReference mTraceIdRef;
    private String mTraceId;
    public static final char LOG_ITEM_SEPARATOR = 0x1;// SOH
    /**
     * Created when the class loads, so loading TraceImpl starts carrying ids across threads,
     * whether or not a trace is ever started.
     */
    protected static TraceIdTransmitter sTraceIdTransmitter = new TraceIdTransmitter();

    /**
     * One checker shared by every instance, so any startTrace reports unended traces started by
     * other instances.
     */
    private static TraceRefChecker sTraceRefChecker = new TraceRefChecker();

    private FileLogger mFileLogger = null;
    private String mCategory = null;
    private LogCache mLogCache;

    private static final int CACHE_LOG_NUM = 30;

    /**
     * Insertion order of cached ids; getLogCache drops its head when it grows past CACHE_LOG_NUM.
     */
    public static final ArrayList<String> sLogIdList = new ArrayList<String>(CACHE_LOG_NUM);
    public static final HashMap<String, LogCache> sLogCache = new HashMap<String, LogCache>(CACHE_LOG_NUM);

    /**
     * Per-trace buffer of recent lines; mOccurError marks that the next append flushes and then
     * empties it.
     */
    public static class LogCache {
        public String mTraceId;
        boolean mOccurError = false;
        public StringBuffer mCacheLog = new StringBuffer();
        public String mCategory = null;
    }

    public static void init() {
        TraceIdReference.TraceIdRefListener listener = new TraceIdReference.TraceIdRefListener() {
            @Override
            public void onTraceIdRefChanged(TraceIdReference ref) {
                // Runs inside the reference's monitor; both counts at zero means no code is inside
                // the trace and no handed-off work still carries it.
                if (ref.getTransferRefCount() == 0 && ref.getRefCount() == 0) {
                    String traceId = ref.getTraceId();
                    // The same lock as getLogCache, which every instance calls.
                    synchronized (TraceImpl.class) {
                        sLogCache.remove(traceId);
                        sLogIdList.remove(traceId);
                    }
                    TraceId.sTraceIdRefs.remove(traceId);
                }
            }
        };
        TraceIdReference.addListener(listener);
    }

    @Override
    public void startTrace(String si, String category, String... others) {
        // Only exactly one extra argument becomes the track id; zero extras, or two or more, pass
        // null and drop the extras.
        if (null != others && others.length == 1) {
            innerStartTrace(si, category, others[0]);
        } else {
            innerStartTrace(si, category, null);
        }
    }

    private void innerStartTrace(String si, String category, String nTrackId, String... others) {
        try {
            // The logger and category are replaced even on a repeated startTrace, but the early
            // return keeps the first reference and takes no second one.
            mFileLogger = FileLogger.getFileLogger(category);
            mCategory = category;
            if (null != mTraceIdRef) {
                return;
            }

            mTraceIdRef = TraceId.getTraceIdRef(nTrackId, "s");
            mTraceId = mTraceIdRef.getTraceId();
            // Takes a run reference for this thread before making the id current, so the listener
            // cannot evict it while the trace is open.
            mTraceIdRef.incRef();
            TraceId.setThreadTraceId(mTraceId);

            if (!TextUtils.isEmpty(si)) {
                // When called from startTrace, others is empty, so tmp is just [si] and the
                // opening line is an info line with si as its subject.
                String[] tmp = new String[others.length + 1];
                tmp[0] = si;
                System.arraycopy(others, 0, tmp, 1, others.length);
                info(tmp);
            }

            // check if the log reference has been release.
            sTraceRefChecker.startRef(si, mTraceIdRef, this);
            //check other trace reference
            List<TraceIdReference> errRefs = sTraceRefChecker.checkRef();
            // Each trace reported as collected without endTrace has one run reference released for
            // it here, and a T-level line naming its tag is written to this trace's logger and
            // cache.
            for (TraceIdReference ref : errRefs) {
                ref.decRef();
                String errorLog = buildLog(WRITE_TO_FILE_LOG_T, "traceErr: " + ref.getTag() + " should call endTrace !");
                mFileLogger.traceLog(errorLog, 0);
                appendLogCache(errorLog, false);
            }
        } catch (NoSuchMethodError nme) {
            DoraemonLog.e(TAG, "" + nme.getMessage());
        }
    }

    @Override
    public void endTrace() {
        // Marks the checker entry as ended first, so a later collection of this instance is not
        // reported as missing endTrace.
        if (null != mTraceIdRef) {
            sTraceRefChecker.endRef(this);
        }

        if (null != mTraceIdRef) {
            // decRef returns the calling thread's count, so nested traces on one thread keep the
            // id. After two starts the count is 2; the first endTrace leaves 1 and the id stays
            // set. mTraceIdRef is nulled so a second endTrace does nothing.
            if (mTraceIdRef.decRef() == 0) {
                TraceId.setThreadTraceId(null);
            }
            mTraceIdRef = null;
        }
    }

    @Override
    public void info(String... logInfo) {
        if (Doraemon.getDebugMode() && TextUtils.isEmpty(mTraceId)) {
            throw new RuntimeException("You should call startTraceLog firstly !!");
        }

        String log = buildLog(WRITE_TO_FILE_LOG_I, logInfo);
        mFileLogger.traceLog(log, 0);
        appendLogCache(log, false);
    }

    /**
     * Maps the arguments by position: one gives the subject; two give subject and user id; three
     * or more also give the extra text, and any later ones are ignored. The line is date, trace
     * id, user id, level, an empty field, subject and extra, joined by LOG_ITEM_SEPARATOR and
     * ending in a newline.
     */
    private String buildLog(String level, String... logInfo) {
        String nId = "";
        String si = "";
        String others = "";

        if (null != logInfo) {
            switch (logInfo.length) {
                case 1:
                    si = logInfo[0];
                    break;
                case 2:
                    si = logInfo[0];
                    nId = logInfo[1];
                    break;
                default:
                    si = logInfo[0];
                    nId = logInfo[1];
                    others = logInfo[2];
                    break;
            }
        }

        String resultStr = "";
        DDStringBuilder sb = DDStringBuilderProxy.getDDStringBuilder();
        sb.append(CommonUtils.getDateWithMillis(System.currentTimeMillis()));
        try {
            sb.append(LOG_ITEM_SEPARATOR).append(mTraceId);
            sb.append(LOG_ITEM_SEPARATOR).append(nId);// 用户定义的id

            sb.append(LOG_ITEM_SEPARATOR).append(level).append(LOG_ITEM_SEPARATOR)
                .append("");
            sb.append(LOG_ITEM_SEPARATOR).append(si);
            sb.append(LOG_ITEM_SEPARATOR).append(others);
            sb.append("\n");

            resultStr = sb.toString();
        } catch (ArrayIndexOutOfBoundsException arrayExp) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append(CommonUtils.getDateWithMillis(System.currentTimeMillis()));
            sb2.append(LOG_ITEM_SEPARATOR).append(mTraceId);
            sb2.append(LOG_ITEM_SEPARATOR).append(nId);// 用户定义的id

            sb2.append(LOG_ITEM_SEPARATOR).append(level).append(LOG_ITEM_SEPARATOR).append("");

            sb2.append(LOG_ITEM_SEPARATOR).append(si);
            sb2.append(LOG_ITEM_SEPARATOR).append(others);
            sb2.append("\n");

            resultStr = sb2.toString();
        }
        return resultStr;
    }

    @Override
    public void bridge(String parentId, String currentId) {
        if (Doraemon.getDebugMode() && TextUtils.isEmpty(mTraceId)) {
            throw new RuntimeException("You should call startTraceLog firstly !!");
        }

        String log = buildLog(WRITE_TO_FILE_LOG_B, parentId, currentId);
        mFileLogger.traceLog(log, 0);
        appendLogCache(log, false);
    }

    @Override
    public void bridgeFrom(String parentId) {
        if (Doraemon.getDebugMode() && TextUtils.isEmpty(mTraceId)) {
            throw new RuntimeException("You should call startTraceLog firstly !!");
        }

        // The parent id goes in the subject field and this trace's id in the user-id field;
        // bridgeTo puts this trace's id first instead.
        String log = buildLog(WRITE_TO_FILE_LOG_B, parentId, mTraceId);
        mFileLogger.traceLog(log, 0);
        appendLogCache(log, false);
    }

    @Override
    public void bridgeTo(String currentId) {
        if (Doraemon.getDebugMode() && TextUtils.isEmpty(mTraceId)) {
            throw new RuntimeException("You should call startTraceLog firstly !!");
        }

        String log = buildLog(WRITE_TO_FILE_LOG_B, mTraceId, currentId);
        mFileLogger.traceLog(log, 0);
        appendLogCache(log, false);
    }

    @Override
    public void error(String... logInfo) {
        if (Doraemon.getDebugMode() && TextUtils.isEmpty(mTraceId)) {
            throw new RuntimeException("You should call startTraceLog firstly !!");
        }

        String log = buildLog(WRITE_TO_FILE_LOG_E, logInfo);
        mFileLogger.traceLog(log, 0);
        // The error line goes out at level 0 like every line. The appended cache, including this
        // line, then goes out at level 1 and is emptied. After two info lines, one error writes
        // three lines at level 1.
        String newLog = appendLogCache(log, true);
        mFileLogger.traceLog(newLog, 1);
    }

    /**
     * Synchronized on this instance; the static sLogCache and sLogIdList are guarded by the class
     * lock that getLogCache and the eviction listener take.
     */
    private synchronized String appendLogCache(String log, boolean isError) {
        String newLog;
        if (mLogCache == null) {
            // Fetched once and kept on the instance, so after the id is evicted from sLogCache
            // this instance goes on appending to its own detached LogCache.
            mLogCache = getLogCache(mCategory, mTraceId, true);
        }

        if (null != mLogCache) {
            mLogCache.mCacheLog.append(log);
            newLog = mLogCache.mCacheLog.toString();
            mLogCache.mOccurError = mLogCache.mOccurError || isError;
            if (mLogCache.mOccurError) {
                mLogCache.mCacheLog.setLength(0);
                mLogCache.mOccurError = false;
            }
        } else {
            newLog = log;
        }
        return newLog;
    }

    @Override
    public Runnable wrapRunnable(Runnable r) {
        return TraceIdTransmitter.wrapRunnable(r);
    }

    @Override
    public Callable<?> wrapCallable(Callable<?> callable) {
        return TraceIdTransmitter.wrapCallable(callable);
    }

    @Override
    public Message obtainMessage(Runnable callback) {
        return TraceIdTransmitter.obtainMessage(callback);
    }

    @Override
    public void fill2OutputStream(OutputStream os, String category, int level, Date startDate, Date endDate) {
        // Only levels 0 and 1 are accepted, the two levels this class passes to traceLog.
        if (level > 1) {
            throw new RuntimeException("the trace level is not supported");
        }

        // A logger of its own, so this trace's lines stay in its category.
        FileLogger.getFileLogger(category).cloneLog(startDate, endDate, level, os);
    }

    @Override
    public void fillAll2OutputStream(OutputStream os, int level, Date startDate, Date endDate) {
        FileLogger.cloneAllLog(startDate, endDate, level, os);
    }

    @Override
    public void fillAll2OutputStream(String uniqueId, OutputStream os, int level, Date startDate, Date endDate) {
        FileLogger.cloneAllLog(uniqueId, startDate, endDate, level, os);
    }

    private static synchronized LogCache getLogCache(String category, String traceId, boolean isWriteCache) {
        LogCache logCache;

        // the map lookup is guarded against ArrayIndexOutOfBoundsException
        try {
            logCache = sLogCache.get(traceId);
        } catch (ArrayIndexOutOfBoundsException e) {
            logCache = null;
        }

        // Eviction is first in, first out by the order ids were added; lookups do not reorder. The
        // 31st new id pushes out the earliest one still listed.
        if (null == logCache && isWriteCache) {
            logCache = new LogCache();
            logCache.mTraceId = traceId;
            logCache.mCategory = category;
            sLogCache.put(traceId, logCache);
            sLogIdList.add(traceId);
            if (sLogIdList.size() > CACHE_LOG_NUM) {
                String tmpId = sLogIdList.remove(0);
                sLogCache.remove(tmpId);
            }
        }

        return logCache;
    }
}
