/*
 * Checks where Statistics sends its events. Offline duration events reach registered listeners
 * only in gray and debug running modes. Online commits go to the analytics SDK's "AppMonitor" log,
 * and user-behaviour records go to the "DoraemonUT" log. setUp registers a listener that writes
 * each event as a string into mHeard.
 */
package com.alibaba.doraemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.doraemon.impl.statistics.aggregate.DurationEvent;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.statistics.StatisticsListener;
import com.selrovel.protocol.log.BizLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private final List<String> mHeard = new ArrayList<String>();
    private Statistics mStatistics;

    @Before
    public void setUp() {
        Doraemon.init(RuntimeEnvironment.getApplication());
        mStatistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        mStatistics.registerStatisticsListener(new StatisticsListener() {
            public void onDurationEvent(DurationEvent event) {
                // Writes a duration event as "module:monitor [sub keys]", for example "chat:open
                // [db]".
                mHeard.add(event.mModule + ":" + event.mMonitor + " " + event.mSubValues.keySet());
            }

            public void onUserChanged(String uid) {
                mHeard.add("user " + uid);
            }
        });
    }

    @After
    public void tearDown() {
        // Puts the running mode back to release, so each test starts in the default mode.
        Doraemon.setRunningMode(Doraemon.MODE_RELEASE);
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void durationEventsReachListenersInDebugAndGrayModesOnly() {
        // In the default release mode this pair produces nothing for the listener.
        mStatistics.startOffLineDurationStatistics("release");
        mStatistics.endOffLineDurationStatistics("release");

        Doraemon.setRunningMode(Doraemon.MODE_GRAY);
        mStatistics.startOffLineDurationStatistics("chat", "open");
        mStatistics.startOffLineSubDurationStatistics("chat", "open", "db");
        mStatistics.endOffLineDurationStatistics("chat", "open");
        // Nothing is heard while the sub-duration is still open. The event arrives only after it
        // ends, and it carries the db key.
        assertTrue(mHeard.isEmpty());
        mStatistics.endOffLineSubDurationStatistics("chat", "open", "db");

        Doraemon.setRunningMode(Doraemon.MODE_DEBUG);
        mStatistics.startOffLineDurationStatistics("load");
        // A single-argument duration has a null monitor and no sub values, so it appears as
        // "load:null []". The count event in debug mode writes nothing to AppMonitor.
        mStatistics.endOffLineDurationStatistics("load");
        mStatistics.commitCountEvent("debug", "skipped", 1);
        assertEquals(Arrays.asList("chat:open [db]", "load:null []"), mHeard);
        assertTrue(logs("AppMonitor").isEmpty());
    }

    @Test
    public void onlineEventsGoToTheAnalyticsSdk() {
        mStatistics.commit("mod", "point", 3);
        mStatistics.commitCountEvent("mod", "count", "arg", 1);
        mStatistics.commitRateSuccess("mod", "rate");
        mStatistics.commitRateFail("mod", "rate", "E1", "failed");
        Statistics.AtomStatistics atom = mStatistics.getAtomStatistics();
        atom.startDurationStatistics("mod", "atom", "load");
        atom.endDurationStatistics("mod", "atom", "load");
        // The first four AppMonitor lines match the commits one for one. The transaction line is
        // checked only by its prefix.
        assertEquals(Arrays.asList("stat mod point 3.0", "counter mod count arg 1.0", "alarm success mod rate",
                "alarm fail mod rate E1 failed"), logs("AppMonitor").subList(0, 4));
        assertTrue(logs("AppMonitor").get(4).startsWith("transaction mod atom load "));

        // setUid supplies the uid field of each DoraemonUT line until the 769 record switches it
        // to u2. That switch is the only event the listener hears in this test. The expected lines
        // show 2, 513, 514 and 771 logged as enterPage, ctrlClicked, itemClicked and event (id
        // 66301), and the warn event logged as perf (id 66306).
        mStatistics.setUid("u1");
        mStatistics.recordStatistics(2, "Home");
        mStatistics.recordStatistics(513, "button", "ok");
        mStatistics.recordStatistics(514, "item", "3");
        mStatistics.recordStatistics(771, "login");
        mStatistics.commitWarnEvent("mod", "slow", "high", 2);
        mStatistics.recordStatistics(769, "u2");
        mStatistics.commitFaultEvent(500);
        mStatistics.uploadStatistics();
        // Flushing BizLogger makes the fault event's line visible, and that line is expected to
        // end with errCode=500.
        BizLogger.flush();
        // Each expected line starts with the package name and a literal "null" field, followed by
        // the uid.
        String pkg = RuntimeEnvironment.getApplication().getPackageName() + " null ";
        assertEquals(Arrays.asList(pkg + "u1 enterPage Home", pkg + "u1 ctrlClicked button [ok]", pkg + "u1 itemClicked item 3",
                pkg + "u1 event 66301 login null", pkg + "u1 perf mod 66306 slow high 2.0", pkg + "u2 updateUserAccount u2"),
                logs("DoraemonUT"));
        assertEquals(Arrays.asList("user u2"), mHeard);
        assertTrue(logs("BizLogger").get(0).endsWith("errCode=500"));
    }
}
