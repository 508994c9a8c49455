package com.alibaba.doraemon;

import android.content.Context;

import com.alibaba.doraemon.impl.cache.CacheFetcher;
import com.alibaba.doraemon.impl.crash.CrashMonitorFetcher;
import com.alibaba.doraemon.impl.eventbus.EventButlerFetcher;
import com.alibaba.doraemon.impl.lifecycle.LifecycleFetcher;
import com.alibaba.doraemon.impl.request.VollyRequestFetcher;
import com.alibaba.doraemon.impl.statistics.StatisticsFetcher;
import com.alibaba.doraemon.impl.threadpool.ScheduledThreadFetcher;
import com.alibaba.doraemon.impl.threadpool.ThreadFetcher;
import com.alibaba.doraemon.impl.trace.TraceFetcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The framework's start: artifacts are fetched by name, each through the fetcher registered
 * under that name.
 */
public class Doraemon {

    public static final int MODE_RELEASE = 0;
    public static final int MODE_DEBUG = 1;
    public static final int MODE_GRAY = 2;

    /**
     * A concurrent map, because getArtifact reads it without the lock that init holds. It rejects
     * null names and null fetchers.
     */
    private static final Map<String, ArtifactFetcher> sFetchers = new ConcurrentHashMap<String, ArtifactFetcher>();

    private static volatile Context sContext;

    /**
     * Volatile so a mode set on one thread is seen on others. Any int is kept, not only the three
     * modes.
     */
    private static volatile int sRunningMode = MODE_RELEASE;

    /**
     * Keeps the application context and registers every fetcher; each fetcher's init runs once,
     * in this order: the trace's init starts a thread-pool monitor, so THREAD comes before it.
     */
    public static synchronized void init(Context context) {
        // Every registerArtifact call below sees a non-null context, so each fetcher's init runs
        // as it is registered.
        sContext = context.getApplicationContext();
        registerArtifact("THREAD", new ThreadFetcher());
        registerArtifact("SCHEDULEDTHREAD", new ScheduledThreadFetcher());
        registerArtifact("LIFECYCLE", new LifecycleFetcher());
        registerArtifact("CRASHMONITOR", new CrashMonitorFetcher());
        registerArtifact("STATISTICS", new StatisticsFetcher());
        registerArtifact("EVENTBUTLER", new EventButlerFetcher());
        registerArtifact("CACHE", new CacheFetcher());
        registerArtifact("REQUEST", new VollyRequestFetcher());
        registerArtifact("TRACE", new TraceFetcher());
    }

    /**
     * Registers a fetcher under a name, replacing the one before; after init its own init runs
     * at once with the application context.
     */
    public static void registerArtifact(String name, ArtifactFetcher fetcher) {
        // Before Doraemon.init, a fetcher is stored without its init. Only a later registration
        // under the same name gets one initialised.
        if (sContext != null) {
            fetcher.init(sContext);
        }
        // Put only after init, so a lookup never finds a fetcher whose init has not run once a
        // context is set.
        sFetchers.put(name, fetcher);
    }

    /**
     * @return the artifact of the fetcher registered under name, or null for an unknown name
     */
    public static Object getArtifact(String name) {
        // ConcurrentHashMap.get throws on a null key, hence the check.
        ArtifactFetcher fetcher = name == null ? null : sFetchers.get(name);
        return fetcher == null ? null : fetcher.getArtifact();
    }

    public static Context getContext() {
        return sContext;
    }

    public static void setRunningMode(int mode) {
        sRunningMode = mode;
    }

    public static int getRunningMode() {
        return sRunningMode;
    }

    /**
     * Release and gray modes both give false.
     */
    public static boolean getDebugMode() {
        return sRunningMode == MODE_DEBUG;
    }
}
