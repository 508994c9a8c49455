/*
 * Drives request artifacts against a WebServer stub that serves a temporary folder, and collects
 * the callbacks of each request in a Receiver. Responses and group progress travel as main-thread
 * messages, so waitFor and idleFor keep idling the main looper and sleeping until each receiver
 * holds a response or time runs out. The tests cover GET and POST, sharing of identical GETs
 * (counted through a statistics listener), cache-only reads, progress reporting, cancelling
 * mid-download and reading local files.
 */
package com.alibaba.doraemon.impl.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RequestStatisticsListener;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.request.ResponseReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import stubs.web.WebServer;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private WebServer mServer;

    /**
     * 100 KiB filled from Random seeded with 1, so the content is repeatable; the download is
     * large enough for the progress test to expect more than one update.
     */
    private final byte[] mBig = new byte[100 * 1024];

    /**
     * Filled by mListener: the plain URL when a request starts, and "hit " plus the URL on a cache
     * hit. count() matches whole strings, so hits are not counted as starts.
     */
    private final List<String> mStarts = new ArrayList<String>();

    private final RequestStatisticsListener mListener = new RequestStatisticsListener() {
        public void onRequestTraffic(long tx, long rx, String url, String tag) {
        }

        public void onRequestSuccess(long len, long time, String url, String tag) {
        }

        public void onRequestFailed(long code, long duration, String url, String tag, String msg) {
        }

        public void onHitCacheSuccess(String url, String tag) {
            mStarts.add("hit " + url);
        }

        public void onHitCacheFailed(String url, String tag) {
        }

        public void onRequestStart(String url, String tag) {
            mStarts.add(url);
        }

        public void onRequestEnd(String url, String tag) {
        }
    };

    @Before
    public void setUp() throws IOException {
        // Five bytes, which is why the GET test expects a Content-Length of "5".
        Files.write(mFolder.newFile("a.txt").toPath(), "hello".getBytes());
        new Random(1).nextBytes(mBig);
        Files.write(mFolder.newFile("big.bin").toPath(), mBig);
        // Port 0 lets the server pick a free port; url() reads the actual port back.
        mServer = new WebServer(0, mFolder.getRoot());
        Doraemon.init(RuntimeEnvironment.getApplication());
    }

    /**
     * The pool's groups move on through main-thread messages, which Robolectric drops at the end of
     * a test: they are run out first, or the request groups stay full for the next test.
     */
    @After
    public void tearDown() {
        idleFor(500);
        mServer.stop();
    }

    @Test
    public void getsAFileAndPostsABody() {
        // All three requests start before any is awaited. The POST param "a b" comes back from the
        // echo path form-encoded as "q=a+b", and the missing file yields a failed response with
        // status 404.
        Receiver get = start(newRequest(url("a.txt")));
        RequestClient post = newRequest(url("echo"));
        post.setMethod(VolleyRequest.Method.POST);
        post.setRequestParam("q", "a b");
        Receiver posted = start(post);
        Receiver missing = start(newRequest(url("none.txt")));
        waitFor(get, posted, missing);

        assertTrue(get.mStarted);
        assertTrue(get.mResponse.isSuccess());
        assertEquals(200, get.mResponse.getStatusCode());
        assertEquals("5", get.mResponse.getResponseHeader("Content-Length"));
        assertEquals("hello", new String(get.mBody));
        assertEquals("q=a+b", new String(posted.mBody));
        assertFalse(missing.mResponse.isSuccess());
        assertEquals(404, missing.mResponse.getStatusCode());
    }

    @Test
    public void identicalGetsShareOneCallWhilePostsAreEachSent() {
        // Registered on a throwaway request, yet the count assertions depend on starts from other
        // requests, so the listener sees them too. The finally unregisters it so later tests add
        // nothing to mStarts.
        newRequest("").registerStatisticsListener(mListener);
        try {
            // Both GETs for a.txt start before either finishes and are expected to cause one start
            // but two bodies. The POSTs differ in body and each must start on its own.
            Receiver first = start(newRequest(url("a.txt")));
            Receiver second = start(newRequest(url("a.txt")));
            RequestClient post1 = newRequest(url("echo"));
            post1.setMethod(VolleyRequest.Method.POST);
            post1.setRequestBody("1".getBytes());
            RequestClient post2 = newRequest(url("echo"));
            post2.setMethod(VolleyRequest.Method.POST);
            post2.setRequestBody("2".getBytes());
            Receiver posted1 = start(post1);
            Receiver posted2 = start(post2);
            waitFor(first, second, posted1, posted2);

            assertEquals("hello", new String(first.mBody));
            assertEquals("hello", new String(second.mBody));
            assertEquals("1", new String(posted1.mBody));
            assertEquals("2", new String(posted2.mBody));
            assertEquals(1, count(url("a.txt")));
            assertEquals(2, count(url("echo")));
        } finally {
            newRequest("").unregisterStatisticsListener(mListener);
        }
    }

    @Test
    public void readsACachedResponseOnly() throws IOException {
        // The first request fills the cache. The file is then changed on disk, so "hello" from the
        // cache-only read proves it came from the cache; big.bin was never fetched, so its
        // cache-only read must fail.
        waitFor(start(newRequest(url("a.txt"))));
        Files.write(new File(mFolder.getRoot(), "a.txt").toPath(), "changed".getBytes());

        RequestClient cached = newRequest(url("a.txt"));
        cached.setReadCacheOnly(true);
        RequestClient never = newRequest(url("big.bin"));
        never.setReadCacheOnly(true);
        Receiver hit = start(cached);
        Receiver miss = start(never);
        waitFor(hit, miss);

        assertEquals("hello", new String(hit.mBody));
        assertFalse(miss.mResponse.isSuccess());
    }

    @Test
    public void reportsProgressUpToTheLength() {
        // The last progress value and the reported total must both equal the 102400 bytes, and the
        // body must match byte for byte.
        Receiver big = start(newRequest(url("big.bin")));
        waitFor(big);

        assertArrayEquals(mBig, big.mBody);
        assertEquals(mBig.length, big.mResponse.dataLength());
        assertTrue(big.mProgress.size() > 1);
        assertEquals(mBig.length, (long) big.mProgress.get(big.mProgress.size() - 1));
        assertEquals(mBig.length, big.mTotal);
    }

    @Test
    public void aCancelledRequestGetsNoResponse() {
        final RequestClient big = newRequest(url("big.bin"));
        big.cancelGroupRequest(true);
        // The receiver cancels the request from inside its first progress callback.
        Receiver cancelled = new Receiver() {
            @Override
            public void onProgressChange(Request request, long totalSize, long downloadSize) {
                big.cancel(true);
            }
        };
        big.setResponseReceiver(cancelled).start();
        // The a.txt request shows the pool keeps serving requests after the cancel; idleFor then
        // gives a late response time to arrive, and none may reach the cancelled receiver.
        Receiver after = start(newRequest(url("a.txt")));
        waitFor(after);
        idleFor(300);

        assertTrue(big.isCanceled());
        assertNull(cancelled.mResponse);
    }

    @Test
    public void readsLocalFiles() {
        File file = new File(mFolder.getRoot(), "a.txt");
        Receiver byUrl = start(newRequest("file://" + file.getAbsolutePath()));
        Receiver byPath = start(newRequest(file.getAbsolutePath()));
        Receiver missing = start(newRequest(file.getAbsolutePath() + ".none"));
        waitFor(byUrl, byPath, missing);

        assertEquals("hello", new String(byUrl.mBody));
        assertEquals("hello", new String(byPath.mBody));
        assertFalse(missing.mResponse.isSuccess());
        assertEquals(0, missing.mResponse.getStatusCode());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getPort() + "/" + path;
    }

    private int count(String url) {
        int count = 0;
        for (String start : mStarts) {
            count += start.equals(url) ? 1 : 0;
        }
        return count;
    }

    /**
     * The artifact is cast to RequestClient to reach setters that Request does not declare, such
     * as setMethod and setReadCacheOnly.
     */
    private static RequestClient newRequest(String url) {
        RequestClient request = (RequestClient) Doraemon.getArtifact("REQUEST");
        request.setRequestUrl(url);
        return request;
    }

    /**
     * Returns right after start; the receiver fills in later, so callers follow up with waitFor.
     */
    private static Receiver start(Request request) {
        Receiver receiver = new Receiver();
        request.setResponseReceiver(receiver).start();
        return receiver;
    }

    /**
     * One 10 second deadline covers all receivers together, not each one. A receiver still without
     * a response fails the test with the message below.
     */
    private static void waitFor(Receiver... receivers) {
        long deadline = System.currentTimeMillis() + 10000;
        for (Receiver receiver : receivers) {
            while (receiver.mResponse == null && System.currentTimeMillis() < deadline) {
                idle();
            }
            assertTrue("no response in time", receiver.mResponse != null);
        }
    }

    private static void idleFor(long millis) {
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            idle();
        }
    }

    private static void idle() {
        // Runs the main-thread messages already queued; the 5 ms sleep gives pool threads time to
        // post more. An interrupt is turned into an AssertionError so the test fails instead of
        // spinning.
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Records what the request reported: whether it started, the response, the body and each
     * progress value in order.
     */
    private static class Receiver implements ResponseReceiver {

        boolean mStarted;

        Response mResponse;

        byte[] mBody;

        long mTotal;

        final List<Long> mProgress = new ArrayList<Long>();

        @Override
        public void onRequestStarted(Request request) {
            mStarted = true;
        }

        @Override
        public void onRequestFinsh(Request request, Response response) {
            mResponse = response;
            // The body stream is read to the end here, inside the callback. A null stream leaves
            // mBody null, and an IOException becomes an AssertionError.
            InputStream in = response.getResponseBody();
            if (in != null) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    mBody = out.toByteArray();
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        }

        @Override
        public void onProgressChange(Request request, long totalSize, long downloadSize) {
            // Overwritten on each update, so it holds the last total reported; mProgress keeps
            // every downloaded size in order.
            mTotal = totalSize;
            mProgress.add(downloadSize);
        }
    }
}
