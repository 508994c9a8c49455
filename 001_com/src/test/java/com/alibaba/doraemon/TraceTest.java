package com.alibaba.doraemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.doraemon.impl.trace.TraceId;
import com.alibaba.doraemon.threadpool.Thread;
import com.alibaba.doraemon.trace.Trace;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class TraceTest {

    private static final long HOUR = 3600 * 1000L;
    private static final long DAY = 24 * HOUR;

    @Before
    public void setUp() {
        Doraemon.init(RuntimeEnvironment.getApplication());
    }

    /**
     * The trace files are written by pool tasks of one group, which the main looper refills: it
     * is left with nothing pending, or the next test would wait for this one's writes.
     */
    @After
    public void tearDown() throws Exception {
        MainLooper.settle();
    }

    private static Trace trace() {
        return (Trace) Doraemon.getArtifact("TRACE");
    }

    private static String copy(Trace trace, String category, int level, long from, long to) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        trace.fill2OutputStream(out, category, level, new Date(from), new Date(to));
        return out.toString("UTF-8");
    }

    private static File dir(String category) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "data/trace/" + category);
    }

    @Test
    public void traceIdIsCarriedToPoolTasksWrappersAndMessages() throws Exception {
        Map<String, String> seen = new ConcurrentHashMap<String, String>();
        Trace trace = trace();
        trace.startTrace("login", "carry");
        String id = TraceId.getThreadTraceId();
        assertNotNull(id);
        ((Thread) Doraemon.getArtifact("THREAD")).start(() -> seen.put("pool", TraceId.getThreadTraceId()));
        Runnable wrapped = trace.wrapRunnable(() -> seen.put("runnable", TraceId.getThreadTraceId()));
        Callable<?> callable = trace.wrapCallable(() -> seen.put("callable", TraceId.getThreadTraceId()));
        new Handler(Looper.getMainLooper()).sendMessage(
                trace.obtainMessage(() -> seen.put("message", TraceId.getThreadTraceId())));
        trace.endTrace();
        assertNull(TraceId.getThreadTraceId());

        java.lang.Thread plain = new java.lang.Thread(wrapped);
        plain.start();
        FutureTask<?> task = new FutureTask<Object>((Callable<Object>) callable);
        new java.lang.Thread(task).start();
        task.get();
        plain.join();
        MainLooper.settleUntil(() -> seen.size() == 4);
        assertEquals(4, seen.size());
        for (String carried : seen.values()) {
            assertEquals(id, carried);
        }
        assertNull(TraceId.getThreadTraceId());
    }

    @Test
    public void linesGoToHourlyFilesWithTheirLevelAndCopyByDateRange() throws Exception {
        Trace trace = trace();
        trace.startTrace("order", "files");
        trace.info("paid", "n1");
        trace.error("shipping failed");
        trace.endTrace();
        MainLooper.settle();

        String hour = new SimpleDateFormat("yyyy-MM-dd-HH").format(new Date());
        assertTrue(new File(dir("files"), hour + ".trace_info.log").isFile());
        long now = System.currentTimeMillis();
        String errors = copy(trace, "files", 1, now - HOUR, now);
        String[] lines = errors.split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[1].contains("\u0001n1\u0001I\u0001\u0001paid\u0001"));
        assertTrue(lines[2].contains("\u0001\u0001E\u0001\u0001shipping failed\u0001"));
        assertEquals(errors, copy(trace, "files", 0, now - HOUR, now));
        assertEquals("", copy(trace, "files", 0, now - 2 * DAY, now - DAY));
    }

    @Test
    public void filesPastTheirKeepingDaysAreDeletedWhenTheCategoryOpens() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH");
        long now = System.currentTimeMillis();
        dir("rotation").mkdirs();
        File old = new File(dir("rotation"), format.format(new Date(now - 20 * DAY)) + ".trace_info.log");
        File recent = new File(dir("rotation"), format.format(new Date(now - 2 * DAY)) + ".trace_info.log");
        for (File file : new File[] {old, recent}) {
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(file.getName() + "\n");
            }
        }
        Trace trace = trace();
        trace.startTrace("open", "rotation");
        trace.endTrace();
        MainLooper.settle();

        assertFalse(old.exists());
        assertEquals(recent.getName() + "\n", copy(trace, "rotation", 0, now - 3 * DAY, now - DAY));
    }

    private static void startWithoutEnd() {
        trace().startTrace("forgotten", "leak");
    }

    @Test
    public void aTraceNeverEndedIsReportedAtTheNextStart() throws Exception {
        startWithoutEnd();
        TraceId.setThreadTraceId(null);
        for (int i = 0; i < 10; i++) {
            System.gc();
            java.lang.Thread.sleep(50);
        }
        Trace trace = trace();
        trace.startTrace("next", "leak");
        trace.endTrace();
        MainLooper.settle();
        long now = System.currentTimeMillis();
        assertTrue(copy(trace, "leak", 0, now - HOUR, now).contains("\u0001T\u0001\u0001traceErr: forgotten should call endTrace !"));
    }
}
