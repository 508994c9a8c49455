/*
 * Starts a raw HTTP server on a free loopback port before any test, accepts connections on a
 * daemon thread and serves each one on its own daemon thread, and points one IM client at it. The
 * shared volatile status and body decide every reply; reply() sets both, and a test sets them
 * before each call. nick() queries the profile of open id 1 through the client and returns its
 * nick, and refused() expects that call to throw ServiceException.
 */
package com.alibaba.wukong.core.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.core.base.RequestException;
import com.alibaba.wukong.core.base.ServiceException;
import com.alibaba.wukong.im.api.WuKongImClientImpl;
import com.alibaba.wukong.im.model.user.QuerySingleUserRequest;
import com.alibaba.wukong.im.model.user.QuerySingleUserResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How replies become results, through the IM client against a raw HTTP/1.1 server in this test
 * that answers every request with the status and body set here, alternating Content-Length and
 * chunked replies on each keep-alive connection.
 */
public class ClientNetTest {

    private static ServerSocket listener;
    /**
     * Every accepted socket is kept so socketClosedByServerIsDropped can close all of them from
     * the server side.
     */
    private static final List<Socket> sockets = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test thread writes status and body while the serving threads read them.
     */
    private static volatile int status = 200;
    private static volatile String body;
    private static WuKongImClientImpl im;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 picks a free port; the backlog is 50 and only the loopback address is bound.
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket s = listener.accept();
                    sockets.add(s);
                    daemon(() -> serve(s));
                }
            } catch (Exception closed) {
            }
        });
        im = new WuKongImClientImpl("key", "secret", "127.0.0.1:" + listener.getLocalPort(), null, 1);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closing the listener makes accept throw, which ends the accept loop; daemon threads do
        // not keep the JVM alive.
        listener.close();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Socket s) {
        try (Socket socket = s) {
            // ISO-8859-1 maps every byte to one char, so reading request lines never fails on the
            // bytes sent.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            OutputStream out = s.getOutputStream();
            String line;
            // n counts the replies sent on this connection, and each blank line answers one
            // request.
            for (int n = 0; (line = in.readLine()) != null; ) {
                if (!line.isEmpty()) {
                    continue; // the client sends GETs only: the request ends at the blank line
                }
                // The body is read when the reply is written, so it is whatever was set before the
                // call.
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.1 " + status + " X\r\n").getBytes());
                // n=0 gives a Content-Length reply, n=1 a chunked one, n=2 Content-Length again.
                if (n++ % 2 == 0) {
                    out.write(("Content-Length: " + b.length + "\r\n\r\n").getBytes());
                    out.write(b);
                } else {
                    out.write("Transfer-Encoding: chunked\r\n\r\n".getBytes());
                    // Chunks hold at most 1000 bytes. "字" is 3 bytes in UTF-8, and 1000 is not a
                    // multiple of 3, so successive boundaries fall inside characters.
                    for (int i = 0; i < b.length; i += 1000) {
                        int len = Math.min(1000, b.length - i);
                        // The chunk size is sent in hex, so a full chunk of 1000 bytes is
                        // announced as "3e8".
                        out.write((Integer.toHexString(len) + "\r\n").getBytes());
                        out.write(b, i, len);
                        out.write("\r\n".getBytes());
                    }
                    // A zero-size chunk ends the body, and no trailers follow.
                    out.write("0\r\n\r\n".getBytes());
                }
            }
        } catch (Exception closed) {
        }
    }

    private static String nick() throws Exception {
        QuerySingleUserRequest q = new QuerySingleUserRequest();
        q.setOpenId(1L);
        QuerySingleUserResponse r = new QuerySingleUserResponse();
        assertTrue(im.queryUser(q, r, 3000));
        return r.getUserProfile().getNick();
    }

    private static void reply(int code, String nick) {
        status = code;
        body = "{\"success\":true,\"errorCode\":0,\"data\":{\"openId\":1,\"nick\":\"" + nick + "\"}}";
    }

    /**
     * Five calls on two connections: one of them gives a length reply, a chunked one, a length one.
     * The long body splits characters across reads and chunks.
     */
    @Test(timeout = 30000)
    public void lengthAndChunkedRepliesAreReadWhole() throws Exception {
        // One short ASCII nick, then 3000 three-byte characters plus a two-byte one, about 9 KB of
        // body.
        for (String nick : new String[] {"ann", "字".repeat(3000) + "é"}) {
            reply(200, nick);
            for (int i = 0; i < 5; i++) {
                assertEquals(nick, nick());
            }
        }
    }

    @Test(timeout = 30000)
    public void failureEnvelopeAndNon200ReplyBecomeServiceException() throws Exception {
        // A 200 reply whose envelope says success false gives its errorCode and errorMessage to
        // the exception.
        status = 200;
        body = "{\"success\":false,\"errorCode\":4001,\"errorMessage\":\"no user 1\",\"data\":\"\"}";
        ServiceException e = refused();
        assertEquals("4001 no user 1", e.getErrorCode() + " " + e.getMessage());
        // The server always sends the reason "X", so "Service Unavailable" comes from the status
        // code, not the status line.
        status = 503;
        body = "busy";
        e = refused();
        assertEquals("503 Service Unavailable", e.getErrorCode() + " " + e.getMessage());
        // a non-200 reply fails even when its body says success
        reply(404, "ann");
        refused();
    }

    /** Sockets the server closed fail as RequestException and leave the pool; later calls succeed. */
    @Test(timeout = 30000)
    public void socketClosedByServerIsDropped() throws Exception {
        reply(200, "ann");
        // The first call leaves at least one connection open for the loop below to find dead.
        nick();
        for (Socket s : sockets) {
            // Closing from this side makes readLine throw in that serve thread, which ends it.
            s.close();
        }
        int failures = 0;
        for (int i = 0; i < 6; i++) {
            try {
                assertEquals("ann", nick());
            } catch (RequestException e) {
                failures++;
            }
        }
        // Up to two calls may fail with RequestException while dead connections are found; any
        // other exception fails the test.
        assertTrue("failures: " + failures, failures <= 2);
        assertEquals("ann", nick());
    }

    private static ServiceException refused() throws Exception {
        try {
            nick();
        } catch (ServiceException e) {
            return e;
        }
        // Reached only when nick() returned normally.
        throw new AssertionError("expected a ServiceException");
    }
}
