package com.alibaba.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.impl.threadpool.ScheduledThread;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.threadpool.Thread;
import com.alibaba.doraemon.trace.Trace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Plays the app: takes the Application context, starts the framework, makes a few calls and
 * prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Doraemon.init(app);

        Thread thread = (Thread) Doraemon.getArtifact("THREAD");
        thread.start(new Callable<String>() {
            public String call() {
                return "computed on " + java.lang.Thread.currentThread().getName();
            }
        }, msg -> {
            System.out.println("THREAD result on the main thread: " + msg.obj);
            return true;
        });
        settle();

        ScheduledThread scheduled = (ScheduledThread) Doraemon.getArtifact("SCHEDULEDTHREAD");
        System.out.println("SCHEDULEDTHREAD result: "
                + scheduled.schedule(() -> "done after 50 ms", 50, TimeUnit.MILLISECONDS).get());

        Trace trace = (Trace) Doraemon.getArtifact("TRACE");
        trace.startTrace("example started", "example");
        trace.info("hello", "user-1");
        trace.error("something failed");
        trace.endTrace();
        settle();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        trace.fill2OutputStream(out, "example", 1, new Date(System.currentTimeMillis() - 3600000L), new Date());
        System.out.println("TRACE error log:\n" + out.toString("UTF-8").replace('\u0001', '|'));

        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        statistics.setUid("user-1");
        statistics.recordStatistics(2, "HomePage");
        statistics.commitCountEvent("example", "launch", 1);
        System.out.println("STATISTICS uid: " + statistics.getUid());
        System.out.println("unknown artifact: " + Doraemon.getArtifact("NOPE"));
    }

    /**
     * Lets the pool threads finish, then runs the main looper a few seconds ahead: results,
     * group refills and the trace's delayed flush are main-thread messages.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            java.lang.Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }
}
