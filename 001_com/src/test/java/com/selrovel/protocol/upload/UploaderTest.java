/*
 * Exercises Uploader and UploaderV1 through an LwpStart connection for user "u9". The server takes
 * a prepare request at /up/pre and then fragments at /up/frag, and keeps finished files in
 * LwpStart.uploads. Results from both listeners go into one queue that result() reads in arrival
 * order, and progress records uploaded byte counts. Tests read the server's received frames to
 * check fragment index and size. Some swap in server handlers that delay prepare answers, fail one
 * fragment or change the file. Others switch Config.uploaderVersion between 1 and 2.
 */
package com.selrovel.protocol.upload;

import static com.selrovel.protocol.android.LwpStart.await;
import static com.selrovel.protocol.android.LwpStart.count;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.LwpStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import stub.lwp.LwpServer;

/**
 * File upload from LWP's start against the stand-in server, which takes fragments of 100 bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class UploaderTest {

    LwpServer server;
    /**
     * Receives success maps and failure statuses from both listeners, so one queue shows the order
     * of all outcomes.
     */
    final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
    final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
    /**
     * The extra from the latest onFailed, passed back to uploadFile to resume that same upload.
     */
    UploaderExtra failed;

    /**
     * The no-argument onSuccess adds nothing, so only the map and failure callbacks reach results.
     */
    final UploaderV1.OnInterruptListener interrupted = new UploaderV1.OnInterruptListener() {
        public void onSuccess(Map<String, String> resMapping) {
            results.add(resMapping);
        }

        public void onSuccess() {
        }

        public void onFailed(ErrorMsg.EStatus message) {
            results.add(message);
        }
    };

    final Uploader.OnFileUploadListener listener = new Uploader.OnFileUploadListener() {
        public void onSuccess(Map<String, String> resUrls) {
            results.add(resUrls);
        }

        public void onFailed(UploaderExtra extra, ErrorMsg.EStatus status) {
            failed = extra;
            results.add(status);
        }

        public void onUploadProcess(UploaderExtra extra, int total, int uploadedBytes) {
            progress.add(uploadedBytes);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Config is static and one test raises the version, so each test starts again at 1.
        Config.uploaderVersion = 1;
        server = LwpStart.restart("u9");
    }

    /**
     * Each byte is (i * 7 + size) cut to a byte, so a misplaced fragment changes the stored
     * content. For size 350, byte 0 is 350 mod 256 = 94.
     */
    static File file(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 7 + size);
        }
        Files.write(file.toPath(), data);
        return file;
    }

    static UploaderExtra extra(File file) {
        UploaderExtra extra = new UploaderExtra();
        extra.setFilePath(file.getPath());
        return extra;
    }

    /**
     * Waits until some result has arrived, then takes the oldest one.
     */
    Object result() throws Exception {
        await(() -> !results.isEmpty());
        return results.poll();
    }

    /** The file the server keeps under the uri that onSuccess got. */
    static byte[] stored(Object result) {
        // The server keys stored files by the last path segment of the "up-uri" that onSuccess
        // received.
        String uri = ((Map<?, ?>) result).get("up-uri").toString();
        return LwpStart.uploads.file(uri.substring(uri.lastIndexOf('/') + 1));
    }

    /**
     * Appends size zero bytes and returns true, so it can sit inside an await condition; an I/O
     * error becomes an AssertionError.
     */
    static boolean append(File file, int size) {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(new byte[size]);
            return true;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    List<String> fragments() {
        List<String> idx = new ArrayList<String>();
        for (LwpServer.Frame f : server.received) {
            if ("/up/frag".equals(f.uri)) {
                // The second ';'-separated field of up-req is the fragment index. With the body
                // length it gives entries such as "2:50".
                idx.add(f.header("up-req").split(";")[1] + ":" + f.body.length);
            }
        }
        return idx;
    }

    @Test
    public void uploadsInFragmentsWithProgressAndGetsTheUri() throws Exception {
        File file = file("a.txt", 350);
        Uploader.uploadFile(null, 10000, false, extra(file), listener);
        assertArrayEquals(Files.readAllBytes(file.toPath()), stored(result()));
        // 350 bytes produce only three 100-byte fragments, yet the stored file holds all 350, so
        // the last 50 bytes reach the server outside /up/frag.
        assertEquals(Arrays.asList("0:100", "1:100", "2:100"), fragments());
        // Progress counts only bytes sent as fragments, so it ends at 300, not 350.
        assertEquals(Arrays.asList(100, 200, 300), progress);
    }

    @Test
    public void commitsGrowingFileAsStream() throws Exception {
        File file = file("s.txt", 150);
        Uploader uploader = Uploader.uploadFile(null, 10000, true, extra(file), listener);
        // the file grows until its observer has sent a fragment
        await(() -> append(file, 20) && count("/up/frag") > 0);
        // The stored file must match the file after every append, so bytes added after the last
        // fragment still arrive.
        uploader.commitStreaming(10000, listener);
        assertArrayEquals(Files.readAllBytes(file.toPath()), stored(result()));
    }

    @Test
    public void interruptAbortsTheServerTask() throws Exception {
        final UploaderV1 uploader = UploaderV1.uploadFile(null, 0, true, extra(file("i.txt", 50)), listener, false);
        // The upId stays "-1" until the prepare is answered, so this waits for a real server task
        // before interrupting it.
        await(() -> !"-1".equals(uploader.getExtra().getUpId()));
        String taskId = uploader.getExtra().getUpId();
        uploader.interrupt(interrupted);
        assertEquals(taskId, ((Map<?, ?>) result()).get("upId"));
        // After the interrupt the server no longer holds the task.
        assertFalse(LwpStart.uploads.holds(taskId));
    }

    @Test
    public void interruptOrCommitBeforeThePrepareIsAnsweredActsOnThatPrepare() throws Exception {
        final Semaphore answers = new Semaphore(0);
        // Each prepare blocks until the test releases a permit, so the client calls interrupt or
        // commit while its prepare is still open.
        server.handle("/up/pre", (session, request) -> {
            answers.acquire();
            return LwpStart.uploads.pre(session, request);
        });
        UploaderV1.uploadFile(null, 0, false, extra(file("j.txt", 350)), listener, false).interrupt(interrupted);
        answers.release();
        // The interrupt answers with upId "-1" before the prepare completes. The upload listener
        // then reports CLIENT_INTERRUPT.
        assertEquals("-1", ((Map<?, ?>) result()).get("upId"));
        assertEquals(ErrorMsg.CLIENT_INTERRUPT, result());

        File stream = file("p.txt", 150);
        Uploader.uploadFile(null, 10000, true, extra(stream), listener).commitStreaming(10000, listener);
        answers.release(2);
        assertArrayEquals(Files.readAllBytes(stream.toPath()), stored(result()));
        // Committing early still stores all 150 bytes, with one 100-byte fragment sent and the
        // rest sent with the commit.
        assertEquals(Arrays.asList("0:100"), fragments());
        // Two prepares in total: one from the interrupted upload and one from the stream.
        assertEquals(2, count("/up/pre"));
    }

    @Test
    public void unsupportedTypeFailsWithoutRequest() throws Exception {
        Uploader.uploadFile(null, 10000, false, extra(file("a.xyz", 10)), listener);
        // With version 1 an unknown extension gives UNKNOWN_ERROR; version 2 reports
        // UNSUPPORT_FILE_FORMAT. Neither sends a prepare.
        assertEquals(ErrorMsg.UNKNOWN_ERROR, result());
        Config.uploaderVersion = 2;
        Uploader.uploadFile(null, 10000, false, extra(file("a.xyz", 10)), listener);
        assertEquals(ErrorMsg.UNSUPPORT_FILE_FORMAT, result());
        assertEquals(0, count("/up/pre"));
    }

    @Test
    public void wifiOnlyIsCancelledOffWifi() throws Exception {
        Uploader.uploadFileWifiOnly(false, extra(file("w.txt", 10)), listener, true); // Robolectric's network is mobile
        assertEquals(ErrorMsg.UPLOAD_SERVER_ERROR, result()); // the local 'cancelled' answer
        assertEquals(0, count("/up/pre"));
    }

    @Test
    public void version2ChosenByCommandUploadsFileAndStream() throws Exception {
        server.push("u9", LwpServer.Frame.request(LWP.COMMAND_URI).header("cmd", "config").body("lwp_up_ver 2"));
        // The config command pushed from the server sets the version asynchronously, so the test
        // waits for it.
        await(() -> Config.uploaderVersion == 2);

        File file = file("b.txt", 250);
        Uploader.uploadFile(null, 10000, false, extra(file), listener);
        assertArrayEquals(Files.readAllBytes(file.toPath()), stored(result()));
        // Version 2 sends the last partial block as its own fragment, so 250 bytes give 100, 100,
        // 50.
        assertEquals(Arrays.asList("0:100", "1:100", "2:50"), fragments());
        assertFalse(progress.isEmpty());

        File stream = file("c.txt", 150);
        Uploader uploader = Uploader.uploadFile(null, 10000, true, extra(stream), listener);
        // Four fragments: three from b.txt and the first 100 bytes of the stream.
        await(() -> count("/up/frag") == 4);
        append(stream, 120);
        uploader.commitStreaming(10000, listener);
        assertArrayEquals(Files.readAllBytes(stream.toPath()), stored(result()));
        // Fragment indexes restart at 0 for the stream; its 150 + 120 = 270 bytes give 100, 100,
        // 70.
        assertEquals(Arrays.asList("0:100", "1:100", "2:50", "0:100", "1:100", "2:70"), fragments());
    }

    @Test
    public void raisesFragmentSizeForManyFragmentsAndResumesFromServerIndex() throws Exception {
        final AtomicBoolean once = new AtomicBoolean();
        // The AtomicBoolean makes only the first attempt at fragment 3 answer 500; later frames go
        // to the normal store.
        server.handle("/up/frag", (session, request) -> request.header("up-req").split(";")[1].equals("3")
                && once.compareAndSet(false, true) ? LwpServer.Frame.response(500) : LwpStart.uploads.frag(session, request));
        File file = file("r.txt", 2500);
        Uploader.uploadFile(null, 10000, false, extra(file), listener);
        // 2500 bytes go out as ten 250-byte fragments instead of 100-byte ones. Version 1 reports
        // the failed fragment as UNKNOWN_ERROR.
        assertEquals(ErrorMsg.UNKNOWN_ERROR, result());
        assertEquals(3, failed.getUpIdx());

        Uploader.uploadFile(null, 10000, false, failed, listener);
        assertArrayEquals(Files.readAllBytes(file.toPath()), stored(result()));
        // Resuming with the failed extra restarts at index 3, so 3 is sent twice and 0–2 are not
        // resent.
        assertEquals(Arrays.asList("0:250", "1:250", "2:250", "3:250", "3:250", "4:250", "5:250", "6:250", "7:250",
                "8:250"), fragments());
    }

    @Test
    public void version2ResumesFromServerIndex() throws Exception {
        Config.uploaderVersion = 2;
        final AtomicBoolean once = new AtomicBoolean();
        // Fragment 2 fails once; under version 2 the failure is reported as UPLOAD_SERVER_ERROR.
        server.handle("/up/frag", (session, request) -> request.header("up-req").split(";")[1].equals("2")
                && once.compareAndSet(false, true) ? LwpServer.Frame.response(500) : LwpStart.uploads.frag(session, request));
        File file = file("v.txt", 450);
        Uploader.uploadFile(null, 10000, false, extra(file), listener);
        assertEquals(ErrorMsg.UPLOAD_SERVER_ERROR, result());

        Uploader.uploadFile(null, 10000, false, failed, listener);
        assertArrayEquals(Files.readAllBytes(file.toPath()), stored(result()));
        // 450 bytes give 100, 100, 100, 100, 50; the resume starts again at the failed index 2.
        assertEquals(Arrays.asList("0:100", "1:100", "2:100", "2:100", "3:100", "4:50"), fragments());
    }

    @Test
    public void commitIsRefusedWhenCrcDiffers() throws Exception {
        final File file = file("c.txt", 350);
        // Before each fragment is stored, byte 42 is written over the file's first byte, so the
        // local file no longer matches what was sent.
        server.handle("/up/frag", (session, request) -> {
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.write(new byte[]{42});
            }
            return LwpStart.uploads.frag(session, request);
        });
        Uploader.uploadFile(null, 10000, false, extra(file), listener);
        // Because the file no longer matches what was sent, the commit fails with
        // UPLOAD_SERVER_ERROR instead of storing the file.
        assertEquals(ErrorMsg.UPLOAD_SERVER_ERROR, result());
    }
}
