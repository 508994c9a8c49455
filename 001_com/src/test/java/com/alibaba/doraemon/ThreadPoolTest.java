/*
 * Runs tasks through the thread pool artifact that Doraemon hands out and checks where and in what
 * order their work and results land. The covered paths are plain runnables, callables whose result
 * reaches a callback on the main looper, progress callables, monitor hooks, scheduled tasks, group
 * priorities, cancellation and per-group concurrency limits. Every test starts tasks through
 * thread(), lets MainLooper drain the main looper, then asserts on mSeen. mSeen is shared by pool
 * threads and main-thread callbacks, so its order of entries is the order events happened.
 */
package com.alibaba.doraemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.doraemon.impl.threadpool.ScheduledThread;
import com.alibaba.doraemon.threadpool.ProgressCallable;
import com.alibaba.doraemon.threadpool.Thread;
import com.alibaba.doraemon.threadpool.ThreadMonitorTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ThreadPoolTest {

    /**
     * Synchronized because pool threads and main-thread handlers append to it concurrently; tests
     * compare its contents and order, so nothing else may write to it.
     */
    private final List<Object> mSeen = Collections.synchronizedList(new ArrayList<Object>());

    @Before
    public void setUp() {
        // Must run before getArtifact is called, so it runs before every test.
        Doraemon.init(RuntimeEnvironment.getApplication());
    }

    /**
     * With a non-null group, the artifact is added to that group, so group settings such as
     * concurrency, pause and group cancel reach it; null leaves it ungrouped.
     */
    private static Thread thread(String group) {
        Thread thread = (Thread) Doraemon.getArtifact("THREAD");
        if (group != null) {
            thread.addThread2Group(group);
        }
        return thread;
    }

    @Test
    public void tasksRunOnThePoolAndResultsReachTheMainThread() throws Exception {
        // Records start, before and after events tagged with the group name; cancelling a task
        // records nothing.
        ThreadMonitorTask monitor = new ThreadMonitorTask() {
            public void onThreadStart(Object task, String group) { mSeen.add("start " + group); }
            public void onBeforeThreadExecute(Object task, String group) { mSeen.add("before " + group); }
            public void onAfterThreadExecute(Object task, String group) { mSeen.add("after " + group); }
            public void onThreadCanceled(Object task, String group) { }
        };
        // Starting the monitor lets the later "jobs" task report its hooks; assertion 79 expects
        // start, before and after entries for "jobs".
        thread(null).start(monitor, null);
        thread("jobs").start("runnable", () -> mSeen.add("ran"));
        // The callable returns the pool thread's name and the callback tags it with whether it ran
        // on the main looper; assertion 80 expects a name like "Doraemon-Thread-3 main".
        thread(null).start(() -> java.lang.Thread.currentThread().getName(), msg -> {
            mSeen.add(msg.obj + (Looper.myLooper() == Looper.getMainLooper() ? " main" : " other"));
            return true;
        });
        // Publishes 50 as progress and then returns "done"; handleMessage records what:obj for
        // each, and the final result arrives with what 0.
        thread(null).start(new ProgressCallable<String>() {
            public String call() {
                publishProgress(50);
                return "done";
            }

            public boolean handleMessage(android.os.Message msg) {
                mSeen.add(msg.what + ":" + msg.obj);
                return true;
            }
        });
        // Waits for the progress callable's result, which comes after its own progress message;
        // the monitor is cancelled only afterwards.
        MainLooper.settleUntil(() -> mSeen.contains("0:done"));
        monitor.cancel();

        assertTrue(mSeen.toString(), mSeen.containsAll(Arrays.asList("start jobs", "before jobs", "ran", "after jobs")));
        assertTrue(mSeen.toString(), mSeen.stream().anyMatch(o -> String.valueOf(o).matches("Doraemon-Thread-\\d+ main")));
        assertTrue(mSeen.indexOf(ProgressCallable.MSG_PROGRESS + ":50") < mSeen.indexOf("0:done"));
    }

    @Test
    public void debugModeRethrowsATaskErrorOnTheMainThread() throws Exception {
        // In debug mode an exception thrown by a task is rethrown on the main thread when the
        // looper idles, wrapped in a RuntimeException whose cause is the original. The sleep gives
        // the pool time to run the task and post the error. Reaching fail means nothing was
        // rethrown, and finally restores release mode for later tests.
        Doraemon.setRunningMode(Doraemon.MODE_DEBUG);
        try {
            thread(null).start(() -> { throw new IllegalStateException("bad task"); });
            java.lang.Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            fail("no rethrow");
        } catch (RuntimeException e) {
            assertEquals("bad task", e.getCause().getMessage());
        } finally {
            Doraemon.setRunningMode(Doraemon.MODE_RELEASE);
        }
    }

    @Test
    public void scheduledTasksRunOnTheSharedPool() throws Exception {
        ScheduledThread scheduled = (ScheduledThread) Doraemon.getArtifact("SCHEDULEDTHREAD");
        // The 2 second timeout on get keeps a lost task from hanging the test.
        assertEquals("later", scheduled.schedule(() -> "later", 20, TimeUnit.MILLISECONDS).get(2, TimeUnit.SECONDS));
        CountDownLatch ticks = new CountDownLatch(3);
        // Initial delay 0 and period 10 ms, so three ticks arrive quickly; cancel(false) then
        // stops further runs without interrupting one in progress.
        Future<?> repeating = scheduled.scheduleAtFixedRate(ticks::countDown, 0, 10, TimeUnit.MILLISECONDS);
        assertTrue(ticks.await(2, TimeUnit.SECONDS));
        repeating.cancel(false);
    }

    @Test
    public void waitingTasksOfAGroupStartHighestPriorityFirst() throws Exception {
        // One concurrent slot plus a paused group keeps all five tasks waiting, so the settle
        // below must leave mSeen empty. After resume they start one at a time, and mSeen then
        // records start order: IMMEDIATE, HIGH, NORMAL, LOW, then the task with no priority.
        Thread first = thread("priorities");
        first.setGroupConcurrents(1);
        first.pauseGroupThread();
        for (Priority priority : new Priority[] {null, Priority.LOW, Priority.IMMEDIATE, Priority.NORMAL, Priority.HIGH}) {
            Thread thread = thread("priorities");
            thread.setPriority(priority);
            thread.start(() -> mSeen.add(priority));
        }
        MainLooper.settle();
        assertTrue(mSeen.isEmpty());

        first.resumeGroupThread();
        MainLooper.settleUntil(() -> mSeen.size() == 5);
        // a task without a priority comes last
        assertEquals(Arrays.asList(Priority.IMMEDIATE, Priority.HIGH, Priority.NORMAL, Priority.LOW, null), mSeen);
    }

    @Test
    public void aRunningTaskSeesItsOwnCancel() throws Exception {
        // Each task counts down started and then blocks on release, so both cancels below hit
        // tasks that are already running.
        CountDownLatch started = new CountDownLatch(2);
        CountDownLatch release = new CountDownLatch(1);
        Thread single = thread(null);
        Thread grouped = thread("cancelled");
        for (Thread thread : new Thread[] {single, grouped}) {
            thread.start(() -> {
                started.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // With cancel(false) no interrupt is expected; an interrupted task returns
                    // without recording, and the size check below would then time out.
                    return;
                }
                mSeen.add(thread.isCancelled());
            });
        }
        assertTrue(started.await(2, TimeUnit.SECONDS));
        // One task is cancelled on its own Thread, the other through its group; each task then
        // reads isCancelled on its own Thread and both must see true.
        single.cancel(false);
        grouped.cancelGroupThread(false);
        release.countDown();
        MainLooper.settleUntil(() -> mSeen.size() == 2);
        assertEquals(Arrays.asList(true, true), mSeen);
        MainLooper.settle();
        // Once the task has finished and the looper has settled, the flag reads false again.
        assertFalse(single.isCancelled());
    }

    @Test
    public void aGroupRunsAtMostItsConcurrentsAndCancelledTasksNeverRun() throws Exception {
        // Five tasks go into group "limited" with two concurrent slots. Each task raises running,
        // keeps the highest value seen in most, then blocks on release. t4 is cancelled before it
        // starts. The dumped status must list t0 and t1 as running and t2 and t3 as waiting, each
        // name followed by ':', and t4 appears in neither list.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        Thread last = null;
        for (int i = 0; i < 5; i++) {
            last = thread("limited");
            last.setGroupConcurrents(2);
            final String name = "t" + i;
            last.start(name, () -> {
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    release.await();
                } catch (InterruptedException e) {
                    return;
                }
                running.decrementAndGet();
                mSeen.add(name);
            });
        }
        last.cancel(false);
        MainLooper.settle();
        JSONObject group = new JSONObject(last.dumpThreadStatus()).getJSONObject("limited");
        assertEquals("t0:t1:", group.getString("runningTasks"));
        assertEquals("t2:t3:", group.getString("waitingTasks"));

        release.countDown();
        MainLooper.settleUntil(() -> mSeen.size() == 4);
        MainLooper.settle();
        // A maximum of 2 shows the group never ran more than its two slots at once.
        assertEquals(2, most.get());
        // The TreeSet sorts names so the check does not depend on finish order; it also shows that
        // t4, being cancelled, never ran.
        assertEquals(Arrays.asList("t0", "t1", "t2", "t3"), new ArrayList<Object>(new java.util.TreeSet<Object>(mSeen)));
    }
}
