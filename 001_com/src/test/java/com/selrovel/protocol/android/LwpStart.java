package com.selrovel.protocol.android;

import com.selrovel.protocol.log.LogUploader;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stub.lwp.LogHandlers;
import stub.lwp.LwpServer;
import stub.lwp.UploadHandlers;

/**
 * LwpTest's start for the tests of other packages: a new stand-in server that takes uploads in
 * fragments of 100 bytes and keeps logs, LWP started against it and authenticated as a user.
 */
public final class LwpStart {

    public static UploadHandlers uploads;
    public static LogHandlers logs;

    /**
     * Stops any earlier LWP and server first, so each call leaves one manager against one new
     * server.
     */
    public static LwpServer restart(String uid) throws Exception {
        if (LwpTest.server != null) {
            LWP.sManager.stopSchedule();
            LWP.sManager.pause();
            LWP.sManager = null;
            LwpTest.server.stop();
        }
        if (logs != null) {
            logs.stop();
        }
        LwpServer server = new LwpServer(0, "/reg", "key1", "secret1");
        // Uploads are taken in fragments of 100 bytes.
        uploads = UploadHandlers.register(server, 100);
        logs = LogHandlers.register(server, uploads, 0);
        LogUploader.HOST = "127.0.0.1";
        // Log uploads go to the UDP port of the in-process log handlers.
        LogUploader.PORT = logs.udpPort();
        // LwpTest.server must be set before LWP.start, since TestExtension.fixedServerURI reads
        // its port.
        LwpTest.server = server.start();
        LwpTest.extension = new LwpTest.TestExtension();
        LWP.start(RuntimeEnvironment.getApplication(), LwpTest.extension);
        await(() -> LwpTest.extension.events.contains("tokenRequired"));
        // The auth reply is not checked here.
        LwpTest.tokenChanged(server.issueToken(uid));
        return server;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        LwpTest.await(condition);
    }

    /** How many requests of the URI the server got. */
    public static int count(String uri) {
        return LwpTest.count(uri);
    }
}
