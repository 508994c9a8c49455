/*
 * Drives log upload end to end through LwpStart with an LwpServer session for user "u8".
 * FileLogger writes one file per hour. "log" commands pushed from the server start uploads, after
 * which the local files are deleted and LwpStart.logs records what arrived. Each test restarts the
 * connection in setUp, and await polls for the background work to finish. One test advances
 * Robolectric's clock to run the periodic upload instead of waiting for it.
 */
package com.selrovel.protocol.log;

import static com.selrovel.protocol.android.LwpStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.LwpChannelTest;
import com.selrovel.protocol.android.LwpStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stub.lwp.LwpServer;

/**
 * Log upload and error reports from LWP's start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    /**
     * One hour in milliseconds, used to build the dates of previous or older hourly files.
     */
    static final long HOUR = 3600 * 1000L;

    LwpServer server;
    FileLogger sdk;
    FileLogger stat;

    @Before
    public void setUp() throws Exception {
        // Set before the restart, so every test begins with the periodic upload off until the
        // openUploadLog command switches it on.
        Config.UPLOAD_LOG_ENABLED = false;
        server = LwpStart.restart("u8");
        sdk = (FileLogger) Loggers.getLogger();
        stat = (FileLogger) Loggers.getPerfLogger();
    }

    /** Pushes a "log" command and returns the answer. */
    String command(String body) throws Exception {
        // push returns one future per reply; the first one's text is taken, waiting at most 10
        // seconds for it.
        return server.push("u8", LwpServer.Frame.request(LWP.COMMAND_URI).header("cmd", "log").body(body))
                .get(0).get(10, TimeUnit.SECONDS).text();
    }

    /**
     * Puts text directly into the file the logger uses for that hour, creating the directory
     * first, so tests can prepare logs of past hours.
     */
    static File write(FileLogger logger, Date hour, String text) throws Exception {
        File file = logger.getLogFile(hour);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Returns an empty string when the file can't be read, so await conditions can call it before
     * the file exists.
     */
    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void writesHourlyFilesAndUploadsThePreviousHourOnCommandAndWhenEnabled() throws Exception {
        sdk.info("hello log");
        final File current = sdk.getLogFile(new Date());
        await(() -> current.exists() && read(current).contains("hello log"));

        Date previous = new Date(System.currentTimeMillis() - HOUR);
        final File sdkFile = sdk.getLogFile(previous);
        // Renaming today's file to the previous hour's name makes it the file the "upload" command
        // picks up.
        assertTrue(current.renameTo(sdkFile));
        final File statFile = write(stat, previous, "connection total=1");
        // The answer lists the sdk file before the stat file, each name followed by ';'.
        assertEquals("upload files:" + sdkFile.getName() + ";" + statFile.getName() + ";", command("upload"));
        await(() -> !sdkFile.exists() && !statFile.exists());
        assertTrue(new String(LwpStart.logs.files.get(sdkFile.getName()), StandardCharsets.UTF_8).contains("hello log"));
        // Perf-logger content is recorded as a stats entry, not under the file names.
        assertEquals("connection total=1", new String(LwpStart.logs.stats.get(0)));

        assertEquals("openUploadLog execute done", command("openUploadLog"));
        write(sdk, previous, "later line");
        LwpChannelTest.network(true); // the periodic upload is wifi-only
        // 31 minutes is enough for the periodic upload to be due here.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        // the periodic upload runs now; the clock stands still meanwhile, so no timeout fires early
        for (int i = 0; i < 1000 && sdkFile.exists(); i++) {
            // Real sleeps of up to 1000 × 10 ms = 10 s, which do not depend on the frozen shadow
            // clock.
            Thread.sleep(10);
        }
        assertFalse(sdkFile.exists());
        // The periodic upload stores the new content under the same file name, replacing the
        // earlier entry.
        assertEquals("later line", new String(LwpStart.logs.files.get(sdkFile.getName())));
    }

    @Test
    public void uploadsTheNamedHourAndKeepsTheCurrentOne() throws Exception {
        Date now = new Date();
        final File old = write(sdk, new Date(now.getTime() - 5 * HOUR), "old");
        File current = write(sdk, now, "current");
        // The command argument is the file name without its ".log" suffix.
        command("upload " + current.getName().replace(".log", ""));
        await(() -> LwpStart.logs.files.containsKey(current.getName()));
        // Only the named hour is uploaded, so the older file is still absent from the received
        // set.
        assertFalse(LwpStart.logs.files.containsKey(old.getName()));

        command("upload " + old.getName().replace(".log", ""));
        await(() -> !old.exists());
        // The current hour's file stays on disk after its upload, while the older hour's file is
        // deleted.
        assertTrue(current.exists());
    }

    @Test
    public void missingPerfFileFailsItsUpload() {
        final List<String> results = new CopyOnWriteArrayList<String>();
        // No await is needed: the assertion right after the call shows onFailure has already run
        // when uploadPerfFile returns.
        LogUploader.uploadPerfFile(new File(stat.getLogDir(), "missing.log"), true, new LogUploader.UploadCallback() {
            public void onSuccess() {
                results.add("success");
            }

            public void onFailure() {
                results.add("failure");
            }
        });
        assertEquals(List.of("failure"), results);
    }

    @Test
    public void reportsDisconnectAsOneDatagram() throws Exception {
        // lastSendTime is zeroed before the disconnect so the report it triggers is sent during
        // this test.
        LogUploader.lastSendTime = 0;
        // Closing the server side of the first session is what makes the client report a
        // Disconnect.
        server.sessions().get(0).close();
        await(() -> !LwpStart.logs.reports.isEmpty());
        String report = LwpStart.logs.reports.get(0);
        // The report is JSON text with the error code, the user id and the vhost "test".
        assertTrue(report, report.contains("\"code\":\"Disconnect\"") && report.contains("\"uid\":\"u8\"")
                && report.contains("\"vhost\":\"test\""));
    }
}
