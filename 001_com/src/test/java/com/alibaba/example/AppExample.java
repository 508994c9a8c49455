package com.alibaba.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.doraemon.impl.threadpool.ScheduledThread;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.request.ResponseReceiver;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.threadpool.Thread;
import com.alibaba.doraemon.trace.Trace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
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
        // the trace's file writes run on the pool one after another: wait until they are in
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 20 && out.size() == 0; i++) {
            settle();
            trace.fill2OutputStream(out, "example", 1, new Date(System.currentTimeMillis() - 3600000L), new Date());
        }
        System.out.println("TRACE error log:\n" + out.toString("UTF-8").replace('\u0001', '|'));

        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        statistics.setUid("user-1");
        statistics.recordStatistics(2, "HomePage");
        statistics.commitCountEvent("example", "launch", 1);
        System.out.println("STATISTICS uid: " + statistics.getUid());
        System.out.println("unknown artifact: " + Doraemon.getArtifact("NOPE"));

        Cache cache = (Cache) Doraemon.getArtifact("CACHE");
        cache.write("greeting", "hello cache".getBytes("UTF-8"), "text/plain".getBytes("UTF-8"));
        CacheEntity entity = cache.read("greeting");
        System.out.println("CACHE read: " + new String(readAll(entity.getCacheData()), "UTF-8")
                + " (" + new String(entity.getCacheDescription(), "UTF-8") + ")");

        // -Dweb.url points at the web server stand-in; without it a local file is requested
        File local = new File(app.getCacheDir(), "example.txt");
        Files.write(local.toPath(), "hello file".getBytes("UTF-8"));
        Request request = (Request) Doraemon.getArtifact("REQUEST");
        request.setRequestUrl(System.getProperty("web.url", "file://" + local.getAbsolutePath()))
                .setResponseReceiver(new ResponseReceiver() {
                    public void onRequestStarted(Request r) {
                    }

                    public void onRequestFinsh(Request r, Response response) {
                        try {
                            System.out.println("REQUEST " + r.getRequestUrl() + ": success=" + response.isSuccess()
                                    + " status=" + response.getStatusCode() + " body="
                                    + (response.isSuccess() ? new String(readAll(response.getResponseBody()), "UTF-8") : ""));
                        } catch (IOException e) {
                            System.out.println("REQUEST body unreadable: " + e);
                        }
                    }

                    public void onProgressChange(Request r, long total, long current) {
                    }
                }).start();
        settle();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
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
