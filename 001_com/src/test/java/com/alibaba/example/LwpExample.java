/*
 * Runs as a Robolectric test that drives the LWP client end to end against the server named by the
 * lwp.server property, printing what comes back. AppExtension gives LWP its vhost, fixed server
 * URI, cached headers, secret and token callbacks, and a NetworkListener prints the traffic. The
 * test then sends a token, asks "/!" and uploads a cache file. Replies arrive on callbacks and
 * reach the test thread through blocking queues. Each step waits for its own reply before the next
 * request goes out, so the two replies that share one queue come back in order.
 */
package com.alibaba.example;

import android.app.Application;

import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.NetworkListener;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.log.LogUploader;
import com.selrovel.protocol.upload.ErrorMsg;
import com.selrovel.protocol.upload.Uploader;
import com.selrovel.protocol.upload.UploaderExtra;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays an app using the long connection: starts LWP with its Extension pointed at the stand-in
 * server (-Dlwp.server=host:port), authenticates with a token the server issued (-Dlwp.token) and
 * makes a request and uploads a file, printing what comes back. See the README for the commands.
 */
@RunWith(RobolectricTestRunner.class)
public class LwpExample {

    static final String SERVER = System.getProperty("lwp.server", "127.0.0.1:7001");

    /** The app's settings and listeners. */
    static class AppExtension implements Extension {
        /**
         * The list includes the same "/subscribe" that authUri returns and the "/!" that run()
         * asks for.
         */
        public Collection<String> noAuthUris() {
            return Arrays.asList("/subscribe", "/reg/init", "/!");
        }

        public String vhost() {
            return "example";
        }

        public Map<String, byte[]> pubkeys() {
            return null;
        }

        /**
         * Singleton map of one header, with its value taken from lwp.appKey and "demo-key" as the
         * default.
         */
        public Map<String, String> cacheHeaders() {
            return Collections.singletonMap("app-key", System.getProperty("lwp.appKey", "demo-key"));
        }

        public Map<Integer, String> noAckPushUri() {
            return null;
        }

        public Map<String, Integer> noAckRpcUri() {
            return null;
        }

        /**
         * Taken from the lwp.appSecret property, with "demo-secret" when it is unset.
         */
        public String appSecret() {
            return System.getProperty("lwp.appSecret", "demo-secret");
        }

        public String authUri() {
            return "/subscribe";
        }

        public Map<String, String> authHeaders() {
            return null;
        }

        public URI vipServerUri() {
            return null;
        }

        public URI fixedServerURI() {
            return URI.create("tcp://" + SERVER);
        }

        public HttpDns getDNSForHttp() {
            return null;
        }

        /**
         * This and the other token and device callbacks only print, so the test output shows when
         * LWP calls them.
         */
        public void tokenRequired() {
            System.out.println("app: the connection asks for a user token");
        }

        public void tokenInvalid() {
            System.out.println("app: the server refused the token");
        }

        public void tokenAuthResult(AuthResult result) {
            System.out.println("app: token auth " + result);
        }

        public void deviceAuthResult(DeviceAuthResult result) {
            System.out.println("app: device registration " + result);
        }
    }

    /**
     * Takes replies in arrival order, waiting at most 10 s for the next one. poll gives null on
     * timeout, and that is turned into an exception naming the server, so the test fails here
     * rather than later on a null response.
     */
    static Response await(BlockingQueue<Response> replies) throws InterruptedException {
        Response response = replies.poll(10, TimeUnit.SECONDS);
        if (response == null) {
            throw new IllegalStateException("no reply from " + SERVER);
        }
        return response;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // error reports go as UDP datagrams to the stand-in, on the port after its own
        LogUploader.HOST = SERVER.split(":")[0];
        LogUploader.PORT = Integer.parseInt(SERVER.split(":")[1]) + 1;
        LWP.start(app, new AppExtension());
        LWP.addNetworkListener(new NetworkListener() {
            public void onRequest(int upBytes, int downBytes, String uri) {
                System.out.println("network: " + uri + " up " + upBytes + " down " + downBytes);
            }

            public void onConnected() {
                System.out.println("network: connected");
            }

            public void onDisconnected(Exception e) {
                System.out.println("network: disconnected " + e);
            }

            public void onNetworkUnavailable() {
                System.out.println("network: unavailable");
            }

            public void onConnectFailed(Exception e) {
                System.out.println("network: connect failed " + e);
            }
        });

        // One queue serves both the auth and the "/!" replies. Each await removes one item before
        // the next request is sent, so each reply is read by the step that asked for it.
        final BlockingQueue<Response> replies = new LinkedBlockingQueue<Response>();
        Reply<Response> reply = new Reply<Response>() {
            public void on(Response response) {
                replies.add(response);
            }
        };
        // Sends the token from lwp.token, with "demo-token" as the default. The reply is read on
        // the next line for its status and its reg-uid header.
        LWP.tokenChanged(System.getProperty("lwp.token", "demo-token"), reply);
        Response auth = await(replies);
        System.out.println("auth: " + auth.status().code + " uid " + auth.header("reg-uid"));

        // A bare request to "/!" with nothing but the URI set.
        LWP.ask(Request.request("/!").build(), reply);
        System.out.println("ask /!: " + await(replies).status().code);

        // The file goes in the Application's cache directory. Files.write replaces any earlier
        // content with the UTF-8 bytes.
        File file = new File(app.getCacheDir(), "hello.txt");
        Files.write(file.toPath(), "hello over the long connection".getBytes("UTF-8"));
        UploaderExtra extra = new UploaderExtra();
        extra.setFilePath(file.getPath());
        final BlockingQueue<String> uploaded = new LinkedBlockingQueue<String>();
        // Each outcome is turned into a string in the queue: the "up-uri" entry of the result map
        // on success, or the status reason on failure.
        Uploader.uploadFile(null, 10000, false, extra, new Uploader.OnFileUploadListener() {
            public void onSuccess(Map<String, String> resUrls) {
                uploaded.add("uri " + resUrls.get("up-uri"));
            }

            public void onFailed(UploaderExtra extra, ErrorMsg.EStatus status) {
                uploaded.add("failed " + status.reason());
            }

            // Progress reports are ignored, since only the final outcome is printed.
            public void onUploadProcess(UploaderExtra extra, int total, int uploadedBytes) {
            }
        });
        // Unlike await, a timeout here prints "null" and does not fail the test.
        System.out.println("upload " + file.getName() + ": " + uploaded.poll(10, TimeUnit.SECONDS));
    }
}
