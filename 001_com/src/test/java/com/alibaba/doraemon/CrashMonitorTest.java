/*
 * Checks that the crash monitor taken from Doraemon calls registered crash handlers in
 * registration order, then the default handler that was installed before init. It also checks that
 * an unregistered handler is no longer called. The test installs its own recording default handler
 * first and restores the real one afterwards.
 */
package com.alibaba.doraemon;

import static org.junit.Assert.assertEquals;

import com.alibaba.doraemon.crash.CrashHandler;
import com.alibaba.doraemon.crash.CrashMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashMonitorTest {

    @Test
    public void handlersRunInOrderThenThePreviousDefaultHandler() throws Exception {
        List<String> calls = new ArrayList<String>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before Doraemon.init, so this recorder is the handler the monitor calls last.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> calls.add("previous " + e.getMessage()));
        try {
            Doraemon.init(RuntimeEnvironment.getApplication());
            CrashMonitor monitor = (CrashMonitor) Doraemon.getArtifact("CRASHMONITOR");
            CrashHandler first = (t, e) -> calls.add("first " + e.getMessage());
            CrashHandler second = (t, e) -> calls.add("second " + e.getMessage());
            monitor.registerCrashHandler(first);
            monitor.registerCrashHandler(second);
            // Calling the current default handler directly acts out a crash without ending the
            // thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new Error("boom"));
            monitor.unregisterCrashHandler(first);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new Error("again"));
            monitor.unregisterCrashHandler(second);
        } finally {
            // Restores the JVM-wide default handler, so later tests do not inherit the monitor's
            // chain.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // handlers of earlier tests' trace files flush them through the pool
        MainLooper.settle();
        // For "boom": first, second, then previous. After first is unregistered, "again" reaches
        // only second and previous.
        assertEquals(Arrays.asList("first boom", "second boom", "previous boom", "second again", "previous again"), calls);
    }
}
