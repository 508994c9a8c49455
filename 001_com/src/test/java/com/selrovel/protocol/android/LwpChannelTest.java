/*
 * Runs LWP end to end against an in-process LwpServer. Each test starts LWP with Ext, whose fields
 * can point it at a fixed URI or an address-list URI, give lws certificates, or drop the app
 * secret, and then checks what the server, the extension or the push handlers recorded. setUp
 * clears the static command map, starts a new server and registers one echo handler under two push
 * URIs; the handler records each push and answers "got" plus the body. tearDown stops LWP and the
 * server and restores the Config statics that tests change. push waits on the server's ack future,
 * and network flips the shadowed connectivity and broadcasts the change.
 */
package com.selrovel.protocol.android;

import static com.selrovel.protocol.android.LwpTest.await;
import static com.selrovel.protocol.android.LwpTest.tokenChanged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alibaba.wukong.auth.PacketAttributes.AttributeType;
import com.alibaba.wukong.auth.PacketCodec;
import com.alibaba.wukong.auth.ResponsePacket;
import com.alibaba.wukong.auth.Session;
import com.selrovel.protocol.Config;
import com.selrovel.protocol.connection.Connection;
import com.selrovel.protocol.connection.SessionContext;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.push.PushDispatch;
import com.selrovel.protocol.util.ByteUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stub.lwp.AddressListServer;
import stub.lwp.LwpServer;
import stub.lwp.LwpServer.Frame;
import stub.lwp.LwsTransport;

/**
 * Pushes, commands, network changes, the address list, lws:// and NIO, each from LWP.start against
 * the stand-in server in process.
 */
@RunWith(RobolectricTestRunner.class)
public class LwpChannelTest {

    /**
     * A new server is started for each test in setUp and stopped in tearDown.
     */
    LwpServer server;
    /**
     * JUnit makes a new test instance per test, so each test gets its own Ext with default fields.
     */
    Ext ext = new Ext();
    /**
     * Written by the push handler and read by the test's waits, so the list must be thread-safe.
     */
    final List<String> pushed = new CopyOnWriteArrayList<String>();

    /**
     * Its fields are read when LWP starts. uri and vips choose between a fixed server and an
     * address list. keys supplies lws certificates by SNI name. secret can be set to null.
     */
    class Ext extends LwpTest.TestExtension {
        URI uri;
        URI vips;
        Map<String, byte[]> keys;
        String secret = "secret1";

        public String appSecret() {
            return secret;
        }

        public URI fixedServerURI() {
            return uri;
        }

        public URI vipServerUri() {
            return vips;
        }

        public Map<String, byte[]> pubkeys() {
            return keys;
        }

        /**
         * Control pushes with id 5 go to /t/quiet; the lws test shows that they get no ack.
         */
        public Map<Integer, String> noAckPushUri() {
            return Collections.singletonMap(5, "/t/quiet");
        }
    }

    @Before
    public void setUp() throws Exception {
        stopLwp(); // another test class may have left one going
        // As in a new process, only this test's start registers commands: a switch-off pushed in an
        // earlier test would run on each earlier start's handler, some after its tearDown.
        ReflectionHelpers.<Map<?, ?>>getStaticField(CommandHandler.class, "commandMap").clear();
        // Port 0 takes a free port. The auth URI, app key and secret passed here match Ext's
        // inherited authUri, its cache header and secret.
        server = new LwpServer(0, "/reg", "key1", "secret1").start();
        // Returned by fixedServerURI, which LWP reads when it starts.
        ext.uri = URI.create("tcp://127.0.0.1:" + server.port());
        // Answers OK with "got " plus the body, and the server receives that answer as the push's
        // ack.
        Receive<Request, Response> echo = (request, callback) -> {
            pushed.add(request.url() + " " + new String(request.payload()));
            Response r = Response.response(request, Constants.Status.OK).build();
            r.payload(("got " + new String(request.payload())).getBytes());
            callback.apply(r);
        };
        // Registered under both URIs, since Ext routes control id 5 to /t/quiet.
        PushDispatch.register("/t/push", echo);
        PushDispatch.register("/t/quiet", echo);
    }

    @After
    public void tearDown() {
        stopLwp();
        server.stop();
        // These Config fields are static, so without this reset a change made by one test would
        // carry into the next.
        Config._IO_TYPE = Connection.IoType.BIO;
        Config.uploaderVersion = 1;
        Config.sdkEnabled = true;
    }

    /**
     * Stops the schedule, pauses the manager and then clears the static, so the next LWP.start
     * builds a new manager. Does nothing when no manager exists.
     */
    static void stopLwp() {
        if (LWP.sManager != null) {
            LWP.sManager.stopSchedule();
            LWP.sManager.pause();
            LWP.sManager = null;
        }
    }

    /** Starts LWP, waits till it asks for a token, and gives it one of the user's when uid is set. */
    void start(String uid) throws Exception {
        // Registering Ext as a network listener too lets its events list record connected and
        // disconnected.
        LWP.start(RuntimeEnvironment.getApplication(), ext);
        LWP.addNetworkListener(ext);
        await(() -> ext.events.contains("tokenRequired"));
        if (uid != null) {
            // The token is issued by the server for the uid, and its auth must answer 200.
            assertEquals(200, tokenChanged(server.issueToken(uid)).status().code);
        }
    }

    /**
     * Pushes the frame to the uid's sessions, waits while the fake clock runs, and returns the
     * first session's ack.
     */
    Frame push(String uid, Frame frame) throws Exception {
        CompletableFuture<Frame> ack = server.push(uid, frame).get(0);
        await(ack::isDone);
        return ack.get();
    }

    @Test
    public void pushesReachTheirHandlerAndItsAnswerIsTheAck() throws Exception {
        start("p1");
        Frame ack = push("p1", Frame.request("/t/push").body("hi"));
        assertEquals(200, ack.status);
        assertEquals("got hi", ack.text());
        // A URI with no registered handler gets 400 as its ack.
        assertEquals(400, push("p1", Frame.request("/t/nobody")).status);
    }

    @Test
    public void configCommandsAnswerWithTheirResult() throws Exception {
        start("c1");
        // The config command's body is a key and a value. This one sets Config.uploaderVersion to
        // 3, and the ack echoes the body followed by "execute done".
        Frame config = push("c1", Frame.request(LWP.COMMAND_URI).header("cmd", "config").body("lwp_up_ver 3"));
        assertEquals("lwp_up_ver 3 execute done", config.text());
        assertEquals(3, Config.uploaderVersion);
        // The vip command's body lists uris, and the ack text starts with the resulting Vip entry.
        Frame vip = push("c1", Frame.request(LWP.COMMAND_URI).header("cmd", "vip").body("uris tcp://127.0.0.1:9"));
        assertTrue(vip.text(), vip.text().startsWith("Result [Vip{uri=tcp://127.0.0.1:9"));
        Frame log = push("c1", Frame.request(LWP.COMMAND_URI).header("cmd", "log").body("closeUploadLog"));
        assertEquals("closeUploadLog execute done", log.text());
        // An unknown cmd is answered with 400.
        assertEquals(400, push("c1", Frame.request(LWP.COMMAND_URI).header("cmd", "none").body("x")).status);

        assertEquals("lwp_switch_sdk 1 execute done", push("c1", Frame.request(LWP.COMMAND_URI).header("cmd", "config").body("lwp_switch_sdk 1")).text());
        // LWP is stopped first, so that the next start reads the stored switch.
        stopLwp();
        Config.sdkEnabled = true; // as in a new process: the stored switch turns it off
        LWP.start(RuntimeEnvironment.getApplication(), ext);
        // After the switch command, start makes no manager, even though sdkEnabled was set back to
        // true in memory.
        assertNull(LWP.sManager);
    }

    @Test
    public void networkLossClosesAndItsReturnReconnects() throws Exception {
        start("n1");
        // Once the network is down, the client reports disconnected and the server is left with no
        // session.
        network(false);
        await(() -> ext.events.contains("disconnected") && server.sessions().isEmpty());
        // Counted before the network returns, so any connect after this must come from the change.
        int connects = Collections.frequency(ext.events, "connected");
        network(true);
        // the fake clock stands still: no back-off reconnect, only the change
        assertTrue(waitStill(() -> Collections.frequency(ext.events, "connected") > connects));
        // The new session is authenticated as n1 again without a new token.
        await(() -> server.sessions().size() == 1 && "n1".equals(server.sessions().get(0).uid()));
    }

    /** Waits up to 3 s with the fake clock standing still. */
    static boolean waitStill(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /**
     * Sets the shadowed active network to a Wi-Fi network, either connected or disconnected, then
     * broadcasts CONNECTIVITY_ACTION.
     */
    public static void network(boolean up) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the queued broadcast receivers now, so the change is handled before this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addressListComesOverHttpAndTheWorkingAddressIsPromoted() throws Exception {
        // Binds a free port and closes it again, which gives an address that refuses connections.
        ServerSocket closed = new ServerSocket(0);
        String dead = "tcp://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        String good = "tcp://127.0.0.1:" + server.port();
        AddressListServer list = new AddressListServer(0).start();
        try {
            // The dead address is listed first, so the client has to get past it.
            list.set(Arrays.asList(dead, good), 7200);
            // With no fixed URI, LWP must fetch the address list from vips.
            ext.uri = null;
            ext.vips = list.uri();
            start("v1");
            // Once connected, the list stored under sc_h has the working address first, each entry
            // ending with a newline.
            assertEquals(good + "\n" + dead + "\n", ByteUtils.getString("sc_h"));
            // The list was fetched exactly once.
            assertEquals(1, list.fetches());
        } finally {
            list.stop();
        }
    }

    /** Random 7-bit bytes, which the echo handlers' text round trip keeps as they are. */
    static byte[] randomText(int size) {
        byte[] bytes = new byte[size];
        // Seeded with 1, so every call with the same size gives the same bytes.
        new Random(1).nextBytes(bytes);
        for (int i = 0; i < size; i++) {
            // Clears the top bit, so each byte is in 0..127.
            bytes[i] &= 0x7f;
        }
        return bytes;
    }

    @Test
    public void lwsCarriesChunkedFramesAndNoAckPushes() throws Exception {
        // Gives the server the lws test key; the client gets the matching certificate through
        // ext.keys.
        server.lws = LwsTransport.testKey();
        // Decoding the body as ISO-8859-1 maps each byte to one char, so the echo gives back the
        // same bytes.
        server.handle("/t/echo", (session, request) -> Frame.response(200).body(new String(request.body, "ISO-8859-1")));
        // sni=test selects the certificate stored under "test" in ext.keys.
        ext.uri = URI.create("lws://127.0.0.1:" + server.port() + "?sni=test");
        ext.keys = Collections.singletonMap("test", server.lws.certificate());
        start("l1");
        // 9000 bytes is more than one lws packet holds; LwsPacketTest shows it splits into 3.
        byte[] big = randomText(9000);
        Response echo = LwpTest.ask(Request.request("/t/echo").payload(big).build());
        assertArrayEquals(big, echo.payload());

        // Control id 5 is routed by Ext to /t/quiet, so the echo handler records "/t/quiet psst".
        assertTrue(server.lws.pushControl(server.sessions().get(0), 5, "psst".getBytes()));
        await(() -> pushed.contains("/t/quiet psst"));
        assertEquals("got hi", push("l1", Frame.request("/t/push").body("hi")).text());
        assertEquals(1, server.responses.size()); // acks: the control push got none

        reconnect(); // the next connection resumes the session, user and all
        assertArrayEquals(big, LwpTest.ask(Request.request("/t/echo").payload(big).build()).payload());
        // Still only one /reg auth, because the resumed session needed none.
        assertEquals(1, auths());

        // Reads the private sessionState field by reflection.
        SessionContext context = ReflectionHelpers.getField(LWP.sManager, "sessionState");
        Session stored = context.getSession();
        // Replaces the stored session with a copy that keeps its id, key and version but has 1 as
        // its third value. After the real 1.1 s sleep, the test expects it not to be resumed.
        context.setSession(new Session(stored.getId(), stored.getAesKey(), 1, stored.getVersion()));
        Thread.sleep(1100);
        reconnect(); // an expired session is not resumed: a new one, and the token's auth again
        assertEquals(2, auths());
    }

    /**
     * Closes the server's first session, then waits until that session is gone and a single new
     * session of l1 has replaced it.
     */
    void reconnect() throws Exception {
        LwpServer.Session closed = server.sessions().get(0);
        closed.close();
        await(() -> !server.sessions().contains(closed) && server.sessions().size() == 1 && "l1".equals(server.sessions().get(0).uid()));
    }

    /**
     * Counts the /reg auth requests the server has received so far.
     */
    int auths() {
        int auths = 0;
        for (Frame f : server.received) {
            auths += "/reg".equals(f.uri) ? 1 : 0;
        }
        return auths;
    }

    @Test
    public void lwsHandshakeFailureClosesTheSocket() throws Exception {
        try (ServerSocket fake = new ServerSocket(0)) {
            ext.uri = URI.create("lws://127.0.0.1:" + fake.getLocalPort() + "?sni=test");
            ext.keys = Collections.singletonMap("test", LwsTransport.testKey().certificate());
            LWP.start(RuntimeEnvironment.getApplication(), ext);
            Socket socket = fake.accept();
            ResponsePacket refused = new ResponsePacket(null, 1);
            refused.buffer.setIntValue(AttributeType.RESULT, 500);
            socket.getOutputStream().write(PacketCodec.encode(refused).array());
            socket.setSoTimeout(5000);
            socket.getInputStream().readAllBytes(); // ends once the client closed its side
        }
    }

    @Test
    public void nioCarriesRequestsAndPushesLikeBio() throws Exception {
        // tearDown puts the IO type back to BIO.
        Config._IO_TYPE = Connection.IoType.NIO;
        server.handle("/t/echo", (session, request) -> Frame.response(200).body(request.text() + " back"));
        // With no app secret, and no uid passed to start, the connection is up without a user
        // token.
        ext.secret = null;
        start(null);
        // Pushed to the session before any token is given.
        CompletableFuture<Frame> ack = server.sessions().get(0).push(Frame.request("/t/push").body("hi"));
        assertTrue(waitStill(ack::isDone)); // read before the connection wrote anything, heartbeat included
        assertEquals("got hi", ack.get().text());
        // The token is only given now, after the push has been answered.
        assertEquals(200, tokenChanged(server.issueToken("o1")).status().code);
        assertEquals("hi back", new String(LwpTest.ask(Request.request("/t/echo").payload("hi".getBytes()).build()).payload()));
        byte[] big = randomText(1 << 20); // random, so that the codec's zip can't shrink it
        // The echo adds " back", so the reply is 1048576 + 5 = 1048581 bytes.
        assertEquals(big.length + 5, LwpTest.ask(Request.request("/t/echo").payload(big).build()).payload().length);
    }
}
