/*
 * Tests LWP's core connection against an in-process LwpServer, covering token and device auth,
 * requests, heartbeat and reconnect. setUp stops any LWP and server left running, starts a new
 * server, starts LWP with a fresh TestExtension and waits until it asks for a token. Each test
 * then uses ask and tokenChanged, which put the callback's response in a queue and wait for it
 * with await. await advances Robolectric's fake clock, so timers such as request timeouts,
 * heartbeats and reconnect back-off fire without real waiting. The static server and extension are
 * also used by LwpStart in this package.
 */
package com.selrovel.protocol.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.log.LogUploader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import stub.lwp.LwpServer;

/**
 * The long connection's auth, device registration, requests, heartbeat and reconnect, each from
 * LWP.start against the stand-in server in process; the fake clock is run forward instead of
 * waiting for timers.
 */
@RunWith(RobolectricTestRunner.class)
public class LwpTest {

    /**
     * Static so that TestExtension, a static nested class, can read its port, and so LwpStart can
     * replace it.
     */
    static LwpServer server;
    static TestExtension extension;

    /** An app's Extension that records what the connection tells it. */
    public static class TestExtension implements Extension, NetworkListener {
        /**
         * Callbacks add to this from the connection's threads while the test polls it, so a
         * thread-safe list is used.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();

        /**
         * /reg is the auth URI and /! is the heartbeat the heartbeat test counts; these go out
         * without a user token.
         */
        public Collection<String> noAuthUris() {
            return Arrays.asList("/reg", "/!", "/reg/init");
        }

        public String vhost() {
            return "test";
        }

        public Map<String, byte[]> pubkeys() {
            return null;
        }

        public Map<String, String> cacheHeaders() {
            // Sent as a cache header; registersDeviceWithoutToken checks that the server saw
            // app-key key1.
            return Collections.singletonMap("app-key", "key1");
        }

        public Map<Integer, String> noAckPushUri() {
            return null;
        }

        public Map<String, Integer> noAckRpcUri() {
            return null;
        }

        public String appSecret() {
            return "secret1";
        }

        public String authUri() {
            return "/reg";
        }

        public Map<String, String> authHeaders() {
            return null;
        }

        public URI vipServerUri() {
            return null;
        }

        /**
         * Reads the static server each time it is called, so it follows the server of the current
         * test.
         */
        public URI fixedServerURI() {
            return URI.create("tcp://127.0.0.1:" + server.port());
        }

        public HttpDns getDNSForHttp() {
            return null;
        }

        public void tokenRequired() {
            events.add("tokenRequired");
        }

        public void tokenInvalid() {
            events.add("tokenInvalid");
        }

        /**
         * The auth test waits for the event "token OK".
         */
        public void tokenAuthResult(AuthResult result) {
            events.add("token " + result);
        }

        public void deviceAuthResult(DeviceAuthResult result) {
            events.add("device " + result);
        }

        public void onRequest(int upBytes, int downBytes, String uri) {
        }

        public void onConnected() {
            events.add("connected");
        }

        public void onDisconnected(Exception e) {
            events.add("disconnected");
        }

        public void onNetworkUnavailable() {
        }

        public void onConnectFailed(Exception e) {
            events.add("failed");
        }
    }

    /**
     * Robolectric clears the loopers and resets the clock after each test, so each test starts LWP
     * anew (the old one stopped) against a new server.
     */
    @Before
    public void setUp() throws Exception {
        // Stops any manager a previous test left running, in the same order LwpChannelTest.stopLwp
        // uses.
        if (LWP.sManager != null) {
            LWP.sManager.stopSchedule();
            LWP.sManager.pause();
            LWP.sManager = null;
        }
        if (server != null) {
            server.stop();
        }
        server = new LwpServer(0, "/reg", "key1", "secret1").start();
        // Directs log uploads to this machine.
        LogUploader.HOST = "127.0.0.1";
        extension = new TestExtension();
        LWP.start(RuntimeEnvironment.getApplication(), extension);
        // Registered as a listener as well, so connected, disconnected and failed events reach
        // events.
        LWP.addNetworkListener(extension);
        await(() -> extension.events.contains("tokenRequired"));
    }

    /** Runs the fake clock 100 ms every 10 ms of real time until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 3000 rounds, which is up to 300 s of fake time and about 30 s of real time. The
        // final assertTrue makes a condition that never holds fail the test.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sends through LWP.ask, whose callback adds the response to a queue, and returns the first
     * response.
     */
    static Response ask(Request request) throws InterruptedException {
        BlockingQueue<Response> replies = new LinkedBlockingQueue<Response>();
        LWP.ask(request, replies::add);
        await(() -> !replies.isEmpty());
        return replies.poll();
    }

    static Response tokenChanged(String token) throws InterruptedException {
        BlockingQueue<Response> replies = new LinkedBlockingQueue<Response>();
        LWP.tokenChanged(token, replies::add);
        await(() -> !replies.isEmpty());
        return replies.poll();
    }

    @Test
    public void authenticatesWithIssuedTokenAndTellsRefusedOne() throws Exception {
        Response ok = tokenChanged(server.issueToken("u1"));
        assertEquals(200, ok.status().code);
        // The server answers with the uid the token was issued for in the reg-uid header.
        assertEquals("u1", ok.header("reg-uid"));
        await(() -> extension.events.contains("token OK"));
        assertEquals("u1", server.sessions().get(0).uid());

        // An unknown token gets 401, and the extension is then told tokenInvalid.
        assertEquals(401, tokenChanged("forged").status().code);
        await(() -> extension.events.contains("tokenInvalid"));
    }

    @Test
    public void registersDeviceWithoutToken() throws Exception {
        // Even without a token, registration gives the session a device id and passes on the cache
        // header.
        await(() -> extension.events.contains("device OK"));
        assertNotNull(server.sessions().get(0).deviceId());
        assertEquals("key1", server.sessions().get(0).cacheHeader("app-key"));
    }

    @Test
    public void asksAndGetsServerReplyOrLocalTimeout() throws Exception {
        server.handle("/t/echo", (session, request) -> LwpServer.Frame.response(200).body(request.text() + " back"));
        // Returns null, so the server never answers this URI.
        server.handle("/t/silent", (session, request) -> null);
        tokenChanged(server.issueToken("u2"));

        byte[] big = new byte[300];
        Arrays.fill(big, (byte) 'a');
        Response echo = ask(Request.request("/t/echo").payload(big).build());
        assertEquals(200, echo.status().code);
        assertEquals(new String(big) + " back", new String(echo.payload()));

        // No answer comes, and await advances the fake clock 100 ms per round, so the 2000 ms
        // timeout fires locally as a 408.
        Response timeout = ask(Request.request("/t/silent").timeout(2000).build());
        assertEquals(408, timeout.status().code);
    }

    @Test
    public void heartbeatsAndReconnectsWithBackOff() throws Exception {
        tokenChanged(server.issueToken("u3"));
        // Moves the fake clock 120 s ahead, so that a heartbeat is due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(120));
        await(() -> count("/!") > 0);

        // Records the fake-clock time of each failed connect.
        final List<Long> failed = new CopyOnWriteArrayList<Long>();
        LWP.addNetworkListener(new TestExtension() {
            public void onConnectFailed(Exception e) {
                failed.add(android.os.SystemClock.elapsedRealtime());
            }
        });
        // With the server stopped, every reconnect attempt fails.
        server.stop();
        await(() -> failed.size() >= 3);
        // The gap between the second and third failures is longer than the gap between the first
        // and second, which is the back-off.
        assertTrue(failed.get(2) - failed.get(1) > failed.get(1) - failed.get(0));

        // a token changed while the server is away is answered once the connection is back; one
        // changed while no master exists at all, between two attempts, is answered 600 at once
        BlockingQueue<Response> replies = new LinkedBlockingQueue<Response>();
        Response reply;
        do {
            int failures = failed.size();
            LWP.tokenChanged(server.issueToken("u4"), replies::add);
            // Waits until either another attempt fails or a reply comes.
            await(() -> failed.size() > failures || !replies.isEmpty());
            reply = replies.poll();
        } while (reply != null && reply.status().code == 600);
        assertNull(reply);
        // Restarts the same server object, so reconnects can now succeed.
        server.start();
        await(() -> !replies.isEmpty());
        assertEquals(200, replies.poll().status().code);
        assertEquals("u4", server.sessions().get(0).uid());
    }

    /**
     * Counts the frames the server received for the URI.
     */
    static int count(String uri) {
        int n = 0;
        for (LwpServer.Frame f : server.received) {
            if (uri.equals(f.uri)) {
                n++;
            }
        }
        return n;
    }
}
