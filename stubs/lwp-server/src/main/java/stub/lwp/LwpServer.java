/*
 * Stand-in for the long-connection server that 001_com's com.selrovel.protocol client talks to.
 * The real server can't be had; this one listens on loopback and speaks the same plain-TCP frames
 * ("LWP <uri>" or "<status>", "name:value" header lines with "mid", "len" and "zip", a blank line,
 * then "len" bytes of body, gzip when "zip:true"). It echoes each request's mid, keeps the cache
 * headers of each connection, answers the heartbeat "/!", the auth URI (200 for a token it has
 * issued, else 401), the device registration "/reg/init" (200 when the HmacSHA256 signature of
 * app key, device id and timestamp made with the app secret matches, else 401), and any other URI
 * through the handlers registered with handle(); unknown URIs get 404. It can push to a
 * connection and hands back the client's ack.
 *
 * Start: java -cp stubs/lwp-server/target/classes:<msgpack-core.jar> stub.lwp.LwpServer <port> [appKey]
 *        [appSecret] [uid=token ...] [domain:org:appSecret [openId:secret:mobile ...]]
 *        (defaults: demo-key, demo-secret); it listens on 127.0.0.1 only, with the auth URI "/subscribe",
 *        the uploads and logs, and, given a domain, its accounts (AuthHandlers) and UserPushes.
 */
package stub.lwp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LwpServer {

    /** One frame: a request ("LWP <uri>", status 0) or a response (uri null). */
    public static final class Frame {
        public final String uri;
        public final int status;
        public final Map<String, List<String>> headers = new LinkedHashMap<>();
        public byte[] body;

        public Frame(String uri, int status) {
            this.uri = uri;
            this.status = status;
        }

        public static Frame request(String uri) {
            return new Frame(uri, 0);
        }

        public static Frame response(int status) {
            return new Frame(null, status);
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public Frame header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }

        public Frame body(String text) {
            body = text.getBytes(StandardCharsets.UTF_8);
            return this;
        }

        public String text() {
            return body == null ? "" : new String(body, StandardCharsets.UTF_8);
        }
    }

    /** Answers the requests of one URI; a null answer sends nothing back. */
    public interface Handler {
        Frame handle(Session session, Frame request) throws Exception;
    }

    /** One client connection. */
    public final class Session {
        final Socket socket;
        final Map<String, String> cacheHeaders = new ConcurrentHashMap<>();
        final Map<String, CompletableFuture<Frame>> pushes = new ConcurrentHashMap<>();
        volatile String uid;
        volatile String deviceId;
        volatile boolean subscribed;
        volatile OutputStream out;

        Session(Socket socket) {
            this.socket = socket;
        }

        /** A header the client sent once as a cache header ("ua", "did", "app-key" ...). */
        public String cacheHeader(String name) {
            return cacheHeaders.get(name);
        }

        /** The user authed on this connection, null before auth. */
        public String uid() {
            return uid;
        }

        /** The device registered on this connection, null before "/reg/init". */
        public String deviceId() {
            return deviceId;
        }

        /** Authed with a token and not as "subscribe:false". */
        public boolean subscribed() {
            return subscribed;
        }

        void send(Frame frame) throws IOException {
            byte[] bytes = encode(frame);
            synchronized (this) {
                OutputStream out = this.out != null ? this.out : socket.getOutputStream();
                out.write(bytes);
                out.flush();
            }
        }

        /** Sends a request to the client; the future gets the client's ack. */
        public CompletableFuture<Frame> push(Frame request) throws IOException {
            String mid = Long.toHexString(mids.incrementAndGet()) + " 0";
            request.headers.put("mid", new ArrayList<>(List.of(mid)));
            CompletableFuture<Frame> ack = new CompletableFuture<>();
            pushes.put(mid, ack);
            send(request);
            return ack;
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static final Pattern SIGNATURE = Pattern.compile("\"signature\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern TIMESTAMP = Pattern.compile("\"timestamp\"\\s*:\\s*(\\d+)");

    private final String authUri;
    private final String appKey;
    private final String appSecret;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final AtomicLong mids = new AtomicLong();
    private int port;
    private volatile ServerSocket serverSocket;

    /** Serves lws:// too when set (same port). */
    public volatile LwsTransport lws;

    /** Every request received, in order. */
    public final List<Frame> received = new CopyOnWriteArrayList<>();

    /** Every response (ack) received, in order. */
    public final List<Frame> responses = new CopyOnWriteArrayList<>();

    /**
     * @param port    0 picks a free one, kept across stop() and start()
     * @param authUri the URI the clients authenticate on (their Extension's authUri())
     */
    public LwpServer(int port, String authUri, String appKey, String appSecret) {
        this.port = port;
        this.authUri = authUri;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public int port() {
        return port;
    }

    /** Adds or replaces the handler of a URI. */
    public void handle(String uri, Handler handler) {
        handlers.put(uri, handler);
    }

    /** Issues a new token for a user. */
    public String issueToken(String uid) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, uid);
        return token;
    }

    public void revokeToken(String token) {
        tokens.remove(token);
    }

    /** The open connections. */
    public List<Session> sessions() {
        return sessions;
    }

    /** Pushes a request to every subscribed connection of a user; returns their acks. */
    public List<CompletableFuture<Frame>> push(String uid, Frame request) throws IOException {
        List<CompletableFuture<Frame>> acks = new ArrayList<>();
        for (Session s : sessions) {
            if (uid.equals(s.uid) && s.subscribed) {
                Frame copy = Frame.request(request.uri);
                copy.headers.putAll(request.headers);
                copy.body = request.body;
                acks.add(s.push(copy));
            }
        }
        return acks;
    }

    public synchronized LwpServer start() throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        port = ss.getLocalPort();
        serverSocket = ss;
        Thread accept = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Session session = new Session(ss.accept());
                    sessions.add(session);
                    Thread reader = new Thread(() -> serve(session), "lwp-session");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "lwp-accept");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    /** Closes the listener and every connection; tokens and handlers stay for a later start(). */
    public synchronized void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        for (Session s : sessions) {
            s.close();
        }
        sessions.clear();
    }

    private void serve(Session session) {
        try {
            InputStream in = lws != null ? lws.open(session) : session.socket.getInputStream();
            Frame frame;
            while ((frame = read(in)) != null) {
                if (frame.uri == null) {
                    responses.add(frame);
                    CompletableFuture<Frame> ack = session.pushes.remove(frame.header("mid"));
                    if (ack != null) {
                        ack.complete(frame);
                    }
                    continue;
                }
                received.add(frame);
                if (frame.header("cache-header") != null) {
                    for (String name : frame.header("cache-header").split(" ")) {
                        if (frame.header(name) != null) {
                            session.cacheHeaders.put(name, frame.header(name));
                        }
                    }
                }
                Frame reply;
                try {
                    reply = answer(session, frame);
                } catch (Exception e) {
                    reply = Frame.response(500).body(String.valueOf(e));
                }
                if (reply != null) {
                    if (frame.header("mid") != null) {
                        reply.headers.put("mid", new ArrayList<>(frame.headers.get("mid")));
                    }
                    session.send(reply);
                }
            }
        } catch (IOException ignored) {
        } finally {
            sessions.remove(session);
            session.close();
        }
    }

    private Frame answer(Session session, Frame request) throws Exception {
        if ("/!".equals(request.uri)) {
            return Frame.response(200);
        }
        if (request.uri.equals(authUri)) {
            String uid = request.header("token") == null ? null : tokens.get(request.header("token"));
            if (uid == null) {
                return Frame.response(401);
            }
            session.uid = uid;
            session.subscribed = !"false".equals(request.header("subscribe"));
            Handler authed = handlers.get(authUri);
            return (authed == null ? Frame.response(200) : authed.handle(session, request)).header("reg-uid", uid)
                    .header("real-ip", session.socket.getInetAddress().getHostAddress());
        }
        if ("/reg/init".equals(request.uri)) {
            String did = session.cacheHeader("did");
            Matcher sig = SIGNATURE.matcher(request.text());
            Matcher ts = TIMESTAMP.matcher(request.text());
            if (appKey.equals(session.cacheHeader("app-key")) && did != null && sig.find() && ts.find()
                    && sign(appSecret, appKey + "&" + did + "&" + ts.group(1)).equals(sig.group(1))) {
                session.deviceId = did;
                return Frame.response(200);
            }
            return Frame.response(401);
        }
        Handler handler = handlers.get(request.uri);
        return handler == null ? Frame.response(404) : handler.handle(session, request);
    }

    /** The hex HmacSHA256 of data under key: the device registration's and the signed login's. */
    public static String sign(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Reads one frame; null at the end of the stream. */
    static Frame read(InputStream in) throws IOException {
        String start = readLine(in);
        while (start != null && start.isEmpty()) {
            start = readLine(in);
        }
        if (start == null) {
            return null;
        }
        Frame frame = start.startsWith("LWP ") ? Frame.request(start.substring(4))
                : Frame.response(Integer.parseInt(start));
        int len = 0;
        boolean zip = false;
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            String name = line.substring(0, colon);
            String value = line.substring(colon + 1);
            if ("len".equals(name)) {
                len = Integer.parseInt(value);
            } else if ("zip".equals(name)) {
                zip = Boolean.parseBoolean(value);
            } else {
                frame.header(name, value);
            }
        }
        if (len > 0) {
            byte[] body = in.readNBytes(len);
            if (body.length < len) {
                return null;
            }
            frame.body = zip ? new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes() : body;
        }
        return frame;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.UTF_8).trim();
    }

    /** Encodes a frame; bodies of 150 bytes and more go zipped. */
    static byte[] encode(Frame frame) throws IOException {
        StringBuilder head = new StringBuilder(frame.uri != null ? "LWP " + frame.uri : String.valueOf(frame.status));
        head.append('\n');
        for (Map.Entry<String, List<String>> h : frame.headers.entrySet()) {
            for (String v : h.getValue()) {
                head.append(h.getKey()).append(':').append(v).append('\n');
            }
        }
        byte[] body = frame.body;
        if (body != null && body.length >= 150) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            head.append("zip:true\n");
        }
        if (body != null && body.length > 0) {
            head.append("len:").append(body.length).append('\n');
        }
        head.append('\n');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (body != null) {
            out.write(body);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("lwp.port", "7001"));
        String key = args.length > 1 ? args[1] : "demo-key";
        String secret = args.length > 2 ? args[2] : "demo-secret";
        LwpServer server = new LwpServer(port, "/subscribe", key, secret);
        AuthHandlers auth = null;
        UserPushes pushes = null;
        String domain = null;
        for (int i = 3; i < args.length; i++) {
            String[] part = args[i].split(":", 3);
            if (part.length < 3) { // uid=token
                String[] uidToken = args[i].split("=", 2);
                server.tokens.put(uidToken[1], uidToken[0]);
            } else if (domain == null) { // domain:org:appSecret, then openId:secret:mobile ...
                domain = part[0];
                auth = new AuthHandlers(server, key);
                auth.addDomain(part[0], part[1], part[2]);
                pushes = new UserPushes(server, server.authUri, 20);
            } else {
                auth.addAccount(domain, Long.parseLong(part[0]), part[1], part[2]);
            }
        }
        LogHandlers.register(server, UploadHandlers.register(server, 32 * 1024), port + 1); // uploads, logs; error reports on UDP port+1
        server.start();
        System.out.println("lwp stand-in listening on 127.0.0.1:" + server.port() + ", auth URI " + server.authUri
                + (domain == null ? "" : ", accounts of domain " + domain));
        Console.run(server, pushes);
    }
}
