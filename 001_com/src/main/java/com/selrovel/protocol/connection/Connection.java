/*
 * Manages one client connection over either a plain stream or the LWS packet layer, chosen by the
 * URI scheme. connect parses the URI and, for LWS, builds a ClientChannel that may resume a
 * session from SessionContext, then calls the subclass's open. handshake, called once a socket
 * exists, either reports onConnected at once or, for LWS, sends a handshake request and waits for
 * the session callbacks fired inside receive. Outgoing traffic goes send, then the pending slot,
 * then flush, then the codec or LWS packets, then writeLocked, then the subclass's writeBuffer.
 * Incoming bytes go receive, then the codec, then listener.onMessage. close tears the connection
 * down and reports onClosed or onConnectFailed depending on connected.
 */
package com.selrovel.protocol.connection;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.SystemClock;

import com.alibaba.wukong.auth.ClientChannel;
import com.alibaba.wukong.auth.ControlPacket;
import com.alibaba.wukong.auth.DataPacket;
import com.alibaba.wukong.auth.PacketCodec;
import com.alibaba.wukong.auth.ProtocolException;
import com.alibaba.wukong.auth.RequestPacket;
import com.alibaba.wukong.auth.Session;
import com.alibaba.wukong.auth.SessionListener;
import com.selrovel.protocol.Config;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.attribute.DefaultAttributeMap;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.Loggers;
import com.selrovel.protocol.util.LwsUtils;
import com.selrovel.protocol.util.StringUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(Build.VERSION_CODES.FROYO)
public abstract class Connection extends DefaultAttributeMap {

    /**
     * send refuses messages while this is false, and close uses it to choose onClosed over
     * onConnectFailed.
     */
    public volatile boolean connected = false;

    /**
     * Makes later close calls return at once; connect and refreshSession also set it when they
     * fail.
     */
    public volatile boolean closed = false;

    public volatile boolean ready = false;

    Logger logger = Loggers.getLogger();

    /**
     * Merged into the first Request flushed after each cache refresh and announced to the server
     * under the reserved cache-header key; may be null or empty, in which case nothing is added.
     */
    Map<String, String> cacheHeaders;

    private String connectionId;

    /**
     * Created in connect only for the lws scheme; every LWS branch below dereferences it.
     */
    private ClientChannel lwsSession;

    /**
     * Holds the LWS session, its SNI and the authenticated flag; may be null, in which case no
     * session is resumed or stored.
     */
    private SessionContext sessionContext;

    /**
     * Represent IO type as follows:
     */
    public enum IoType {
        /**
         * Non-blocking IO
         */
        NIO,

        /**
         * Blocking IO
         */
        BIO,

        /**
         * External IO
         */
        EXTERNAL
    }

    /**
     * Transport protocol selected by the URI scheme.
     */
    public enum TransportProtocol {
        TCP, TLS, LWS;

        /**
         * Any scheme other than lws or tls, including null, yields TCP; only LWS changes behaviour
         * in this class, so TLS is handled like TCP here.
         */
        public static TransportProtocol fromScheme(String scheme) {
            if ("lws".equals(scheme)) {
                return LWS;
            } else if ("tls".equals(scheme)) {
                return TLS;
            } else {
                return TCP;
            }
        }
    }

    /**
     * Connection callback
     */
    public interface ConnectionCallback {

        void wakeUpQueues();

        void putBack(Connection connection, Message message);

        void markSent(Message message, Connection connection);

        Message newMessage(Connection connection, long timeout);

    }

    public static class NotConnectedException extends IOException {
        public NotConnectedException() {
            super("NotYetConnectedException");
        }
    }

    public static class ResetCloseException extends IOException {
        public ResetCloseException() {
            super("ResetCloseException");
        }
    }

    public static class DestroyCloseException extends IOException {
        public DestroyCloseException() {
            super("DestroyCloseException");
        }
    }

    public static class NetworkChangeException extends IOException {
        public NetworkChangeException() {
            super("NetworkChangeCloseException");
        }
    }

    public static class LaterException extends IOException {
        public LaterException() {
            super("LaterException");
        }
    }

    public static class CloseException extends IOException {
        public CloseException() {
        }

        public CloseException(String msg) {
            super(msg);
        }
    }

    public static class DieException extends IOException {
        public DieException() {
            super("DieException");
        }
    }

    public static class ConnectFailedException extends IOException {
        public ConnectFailedException() {
            super("ConnectException");
        }
    }

    public static class PingTimeoutException extends IOException {
        public PingTimeoutException() {
            super("PingTimeOutException");
        }
    }

    public static class IdleTimeoutException extends IOException {
        public IdleTimeoutException() {
            super("IdleTimeOutException");
        }
    }

    /**
     * Shared instances thrown by reference, so callers can match them by type or identity without
     * allocating a new exception per throw.
     */
    public static final NotConnectedException NOT_CONNECTED = new NotConnectedException();
    public static final ResetCloseException RESET_CLOSE = new ResetCloseException();
    public static final DestroyCloseException DESTROY_CLOSE = new DestroyCloseException();
    public static final NetworkChangeException NETWORK_CHANGE = new NetworkChangeException();
    public static final LaterException LATER = new LaterException();
    public static final CloseException GENERIC_CLOSE = new CloseException();
    public static final DieException DIE = new DieException();
    public static final ConnectFailedException CONNECT_FAILED = new ConnectFailedException();
    public static final IdleTimeoutException IDLE_TIMEOUT = new IdleTimeoutException();

    static {
        // The listed shared exceptions get empty stack traces, since a trace captured at class
        // loading would be misleading for every later throw.
        StackTraceElement[] EMPTY = new StackTraceElement[0];
        NOT_CONNECTED.setStackTrace(EMPTY);
        RESET_CLOSE.setStackTrace(EMPTY);
        NETWORK_CHANGE.setStackTrace(EMPTY);
        LATER.setStackTrace(EMPTY);
        GENERIC_CLOSE.setStackTrace(EMPTY);
        DIE.setStackTrace(EMPTY);
        DESTROY_CLOSE.setStackTrace(EMPTY);
        IDLE_TIMEOUT.setStackTrace(EMPTY);
    }

    InetSocketAddress address;

    URI uri;

    IoType ioType;

    TransportProtocol protocol;

    /**
     * Registers this connection for IO; close removes the connection from it before closing the
     * socket.
     */
    ConnectionPoller poller;

    public ConnectionStats stats;

    /**
     * Milliseconds of SystemClock.elapsedRealtime; in this class it is updated only after LWS data
     * and control packet writes.
     */
    public long lastWriteTime = 0L;

    /**
     * Set on every receive; ping skips sending while this is under 5 seconds old.
     */
    public long lastReadTime = 0L;

    /**
     * True when the LWS handshake request carried a session id, i.e. a resumed session;
     * onHandshakeDone keeps the authenticated flag only in that case.
     */
    public volatile boolean reused = false;

    /**
     * noAckPushMapping maps a control type byte to the URL of the push request built from it, and
     * noAckRpcMapping maps a request start line to the control type used to send it; either may be
     * null.
     */
    private Map<Integer, String> noAckPushMapping;
    private Map<String, Integer> noAckRpcMapping;

    protected Connection(IoType ioType,
                         ConnectionListener listener,
                         ConnectionPoller ioPoll,
                         Map<String, String> cacheHeaders,
                         SessionContext sessionContext,
                         Map<Integer, String> noAckPushMapping,
                         Map<String, Integer> noAckRpcMapping) {
        this.connectionId = generateId();
        this.ioType = ioType;
        this.listener = listener;
        this.codec = new MessageCodec(150, 1000, 1);
        this.stats = new ConnectionStats();
        this.poller = ioPoll;
        this.cacheHeaders = cacheHeaders;
        this.sessionContext = sessionContext;
        // Total time starts when the object is built; socket time starts later, in connect.
        this.stats.total.start();
        this.noAckPushMapping = noAckPushMapping;
        this.noAckRpcMapping = noAckRpcMapping;
    }

    /**
     * Never throws: any failure, including a bad URI or an exception from open, marks the
     * connection closed and reports onConnectFailed to the listener.
     */
    public void connect(URI uri, String vhost) {
        try {
            this.uri = uri;
            this.address = new InetSocketAddress(uri.getHost(), uri.getPort());
            this.protocol = TransportProtocol.fromScheme(uri.getScheme());
            if (this.protocol == TransportProtocol.LWS) {
                String sni = parseSni(uri.getQuery());
                String ua = vhost + "/a" + Config.version;
                this.lwsSession = new ClientChannel(sni, LwsUtils.forSni(sni), ua, null);
                logger.info("[Wtls] " + connectionId + " lws handshake ua " + ua);
                String oldSni = sessionContext == null ? null : sessionContext.getSni();
                // The stored session is resumed only if no SNI was recorded or the SNI matches; a
                // different SNI means a fresh handshake without a session.
                if (oldSni == null || oldSni.equals(sni)) {
                    //session reuse
                    if (sessionContext != null) {
                        lwsSession.setSession(sessionContext.getSession());
                        sessionContext.setSni(sni);
                    }
                }
            }
            // Socket time runs from here until handshake configures the socket.
            stats.socket.start();
            open();
        } catch (Throwable t) {
            closed = true;
            logger.errorThrowable("[Connection] " + connectionId + " connect error", t);
            listener.onConnectFailed(this, t);
        }
    }

    protected abstract void open() throws IOException;

    /**
     * Single-slot outgoing buffer: send fills it under sendLock, and flush or the LWS helpers
     * clear it after writing.
     */
    Message pending = null;

    /**
     * Ids of requests written by flush or handleLwsControl, each mapped to the shared empty array;
     * this class only adds entries.
     */
    final Map<String, byte[]> pendingAcks = new ConcurrentHashMap<String, byte[]>();

    /**
     * Only stages the message; bytes go out later in flush. Throws NOT_CONNECTED before the
     * connection is up and LATER while a message is still staged, so the caller must retry.
     */
    public void send(Message message) throws IOException {
        if (!connected) {
            throw NOT_CONNECTED;
        }
        synchronized (sendLock) {
            if (pending != null) {
                throw LATER; //one tick can only write one message
            }
            pending = message;
        }
    }

    public Message getPending() {
        return pending;
    }

    public Map<String, byte[]> getPendingAcks() {
        return pendingAcks;
    }

    MessageCodec codec;

    final Object sendLock = new Object();

    public void close(Exception e) {
        if (closed) {
            return;
        }
        // Removing from the poller before closing the socket stops further IO dispatch; socket
        // close errors are only logged, so listeners are still notified.
        poller.remove(this);
        closed = true;
        try {
            logger.errorThrowable("[Connection] " + connectionId + " close connection", e);
            closeSocket();
        } catch (Throwable t) {
            logger.errorThrowable("[Connection] " + connectionId + " close error" + t.getMessage(), t);
        }
        if (connected) {
            // A reset discards the staged message, while other causes leave it in pending, where
            // getPending still returns it.
            if (e instanceof ResetCloseException) {
                pending = null;
            }
            listener.onClosed(this, e);
        } else {
            listener.onConnectFailed(this, e);
        }
    }

    protected abstract void closeSocket() throws IOException;

    /**
     * Lingers up to 4 seconds on close to send unsent data, disables Nagle so small packets leave
     * at once, and asks for 64 KiB send and receive buffers.
     */
    private void configureSocket(Socket socket) throws IOException {
        socket.setSoTimeout(Config.socketTimeout);
        socket.setSoLinger(true, 4);
        socket.setReuseAddress(false);
        socket.setKeepAlive(false);
        socket.setTcpNoDelay(true);
        socket.setReceiveBufferSize(64 * 1024);
        socket.setSendBufferSize(64 * 1024);

    }

    /**
     * For LWS, onConnected is deferred until the server answers and onHandshakeDone or reAuth fire
     * in receive; other protocols report connected at once. Any LWS error becomes GENERIC_CLOSE.
     * refreshSession calls this again on the same socket.
     */
    protected void handshake() throws IOException {
        Socket socket = getSocket();
        configureSocket(socket);
        stats.socket.end();
        if (protocol == TransportProtocol.LWS) {
            try {
                RequestPacket rp = lwsSession.createRequest();
                // A session id in the request means the channel is trying to resume a session.
                reused = rp.getSessionId() != null;
                stats.setReuse(reused);
                stats.wtls.start();
                logger.warn("[Handshake] " + connectionId + " with reuse " + reused);
                writeLocked(PacketCodec.encode(rp));
            } catch (Exception e) {
                logger.errorThrowable("[Wtls] " + connectionId + " handshake error", e);
                throw GENERIC_CLOSE;
            }
        } else {
            listener.onConnected(this);
        }
    }

    private String parseSni(String query) {
        if (query != null && query.length() > 0) {
            String[] par = query.split("&");
            for (String s : par) {
                if (s.startsWith("sni=")) {
                    return s.substring(4);
                }
            }
        }
        return "default";
    }

    /**
     * For LWS the encoded message is split by the channel into data packets, each encoded and
     * written on its own, so one message may span several writes.
     */
    private void writeWithProcessor(ByteBuffer bb, Request.Processor processor) throws IOException {
        if (protocol != TransportProtocol.LWS) {
            writeLocked(bb);
        } else {
            //需要切包
            int total = bb.remaining();
            int current = 0;
            ArrayList<DataPacket> dataPackets = new ArrayList<DataPacket>();
            lwsSession.splitPayload(bb.array(), dataPackets);
            for (DataPacket dp : dataPackets) {
                writeLocked(PacketCodec.encode(dp));
                lastWriteTime = SystemClock.elapsedRealtime();
                notifyProcessor(processor, current, total);
            }
        }
    }

    /**
     * Serialises writes from flush, ping, pong replies and handshake, which can run on different
     * threads, so their bytes do not interleave.
     */
    private ReentrantLock writeLock = new ReentrantLock();

    private void writeLocked(ByteBuffer data) throws IOException {
        try {
            writeLock.lock();
            writeBuffer(data);
        } finally {
            writeLock.unlock();
        }
    }

    protected abstract void writeBuffer(ByteBuffer data) throws IOException;

    void notifyProcessor(Request.Processor processor, int current, int total) {
        if (processor == null) {
            return;
        }
        processor.on(current, total);
    }

    /**
     * False means the next flushed Request gets the cache headers; flush sets it to true and
     * consumeCacheRefresh resets it.
     */
    AtomicBoolean cacheRefreshed = new AtomicBoolean(false);

    final byte[] emptyBytes = new byte[0];

    /**
     * Returns true only if a Request was flushed since the last refresh, and re-arms the flag so
     * the next Request carries the cache headers again.
     */
    public boolean consumeCacheRefresh() {
        logger.info("[CACHE-HEADER] " + connectionId + " refresh");
        return cacheRefreshed.compareAndSet(true, false);
    }

    /**
     * Sends the staged message, if any. Heartbeats and mapped RPCs take dedicated LWS packets;
     * everything else is encoded by the codec. pending is cleared only after a successful write,
     * so an IOException leaves the message staged. Flushes run one at a time, so a message is
     * written once even when the io worker and the write loop flush together.
     */
    public synchronized void flush() throws IOException {
        Message message = pending;
        if (message == null) {
            return;
        }
        if (sendHeartbeat()) {
            return;
        }
        // On LWS, a Request whose start line is in noAckRpcMapping goes out as a control packet;
        // if that fails, flush falls through to the normal encoding below.
        if (protocol == TransportProtocol.LWS && noAckRpcMapping != null && message instanceof Request) {
            Request request = (Request) message;
            String url = request.startLine();
            if (noAckRpcMapping.containsKey(url)) {
                int controlType = noAckRpcMapping.get(url);
                if (handleLwsControl(request, controlType)) return;
            }
        }
        if (message instanceof Request) {
            // Only the first Request after construction or after consumeCacheRefresh takes this
            // branch, and it flips the flag even when there are no cache headers to add.
            if (cacheRefreshed.compareAndSet(false, true)) {
                //add cache headers.
                if (cacheHeaders != null && !cacheHeaders.isEmpty()) {
                    for (Map.Entry<String, String> entry : cacheHeaders.entrySet()) {
                        String k = entry.getKey();
                        //default value first.
                        if (!message.contains(k)) {
                            message.set(k, entry.getValue());
                        }
                    }
                    //cache-header is a special reserved header to let server knows headers to be cache.
                    message.set("cache-header", StringUtils.join(cacheHeaders.keySet().iterator(), ' '));
                    logger.info("[CACHE-HEADER] " + connectionId + " request " + message.startLine());
                }
            }
        }
        final ByteBuffer bb = codec.encode(message);
        writeWithProcessor(bb, null);
        logMessage(message);
        if (message instanceof Request) {
            pendingAcks.put(message.getId(), emptyBytes);
        }
        pending = null;
    }

    /**
     * A heartbeat becomes a bare LWS ping packet only when the channel's version is above 0;
     * otherwise it is encoded and sent like any other message. The server's pong comes back
     * through onPong.
     */
    private boolean sendHeartbeat() throws IOException {
        //如果是心跳请求，则发送 ping 包
        Message message = pending;
        if (message != null && message.booleanAttr(Attributes.HEART_BEAT) && protocol == TransportProtocol.LWS && lwsSession.version > 0) {
            logger.info("[Wtls] lws heartbeat ping");
            writeLocked(PacketCodec.encode(lwsSession.createPing()));
            pending = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the request as an LWS control packet with no server acknowledgement, then hands the
     * listener a synthetic OK response carrying the request's message id. Any failure is logged
     * and returns false, so flush can send the request normally.
     */
    private boolean handleLwsControl(Request request, int controlType) throws IOException {
        try {
            Message message = pending;
            if (message == null) {
                logger.warn("[Wtls] " + connectionId + " lwsControl local buffer error");
                return false;
            }
            logger.info("[Wtls] " + connectionId + " lwsControl");
            byte[] payload = request.payload();
            ControlPacket cp = new ControlPacket(lwsSession.getCipher(), lwsSession.version);
            // Extra data is one type byte followed by the payload: type 3 with a 4-byte payload
            // gives 5 bytes, 0x03 then the payload. Only the low 8 bits of the type are kept, so
            // 259 also gives 0x03.
            ByteBuffer dataBb = ByteBuffer.allocate(payload.length + 1);
            dataBb.put((byte) (controlType & 0xff));
            dataBb.put(payload);
            dataBb.flip();
            cp.setExtraData(dataBb.array());
            writeLocked(PacketCodec.encode(cp));
            logMessage(message);
            pendingAcks.put(message.getId(), emptyBytes);
            lastWriteTime = SystemClock.elapsedRealtime();
            pending = null;
            Response response = Response.response(request, Constants.Status.OK).build();
            response.setMessageID(request.getMessageID());
            logMessage(response);
            listener.onMessage(this, response);
            return true;
        } catch (Throwable e) {
            logger.errorThrowable("[wtls] " + connectionId + " lws control extra error", e);
        }
        return false;
    }

    /**
     * Holds undecoded bytes between receive calls on non-LWS connections.
     */
    final ByteBuffer readBuffer = ByteBuffer.allocate(8 * 1024);

    /**
     * Reused for every LWS receive and cleared first; collects the chunks the channel produces
     * from the input.
     */
    List<byte[]> lwsOutputs = new ArrayList<byte[]>();

    /**
     * @param buffer received data
     */
    protected void receive(ByteBuffer buffer) throws IOException {
        // LWS input is fed to the channel, which fires the session callbacks below and yields
        // chunks, each passed to the codec separately. Plain input accumulates in readBuffer, so a
        // message split across reads is decoded once it is complete.
        lastReadTime = SystemClock.elapsedRealtime();
        if (protocol == TransportProtocol.LWS) {
            lwsOutputs.clear();
            lwsSession.handleInput(buffer, lwsOutputs, new SessionListener() {

                @Override
                public void refreshSession() {
                    // The server rejected resumption: drop the stored session and authentication,
                    // then handshake again; a failure is reported as a connect failure.
                    logger.info("[Wtls] " + connectionId + " lws handshake session refresh");
                    //session refresh and re-handshake
                    if (sessionContext != null) {
                        sessionContext.setSession(null);
                        sessionContext.setAuthed(false);
                    }
                    try {
                        handshake();
                    } catch (IOException e) {
                        closed = true;
                        logger.errorThrowable("[Wtls] " + connectionId + " connect error", e);
                        listener.onConnectFailed(Connection.this, e);
                    }
                }

                @Override
                public void onHandshakeDone() {
                    stats.wtls.end();
                    Session session = lwsSession.getSession();
                    String sid = LwsUtils.toSessionId(session == null ? null : session.getId());
                    logger.info("[Wtls] " + connectionId + " lws handshake done");
                    if (sessionContext != null) {
                        // Config.sessionId is a static, so the session id of the most recent
                        // handshake wins.
                        Config.sessionId = sid;
                        sessionContext.setSession(session);
                        // a new session, not a resumed one, has no user yet
                        sessionContext.setAuthed(reused && sessionContext.isAuthed());
                    }
                    listener.onConnected(Connection.this);
                }

                @Override
                public void reAuth() {
                    // Same as onHandshakeDone, except that the stored session is always marked as
                    // needing authentication again.
                    stats.wtls.end();
                    Session session = lwsSession.getSession();
                    String sid = LwsUtils.toSessionId(session == null ? null : session.getId());
                    logger.info("[Wtls] " + connectionId + " lws handshake done, need reAuth");
                    if (sessionContext != null) {
                        Config.sessionId = sid;
                        sessionContext.setSession(session);
                        sessionContext.setAuthed(false);
                    }
                    listener.onConnected(Connection.this);
                }

                @Override
                public void onPing() {
                    // A failed pong is only logged and the connection stays open.
                    logger.info("[Wtls] " + connectionId + " receive server ping & reply pong");
                    try {
                        writeLocked(PacketCodec.encode(lwsSession.createPong()));
                    } catch (IOException ioe) {
                        logger.infoFormat("[Wtls] " + connectionId + " reply pong error", ioe);
                    }
                }

                @Override
                public void onPong() {
                    logger.info("[Wtls] " + connectionId + " server pong");
                    // The pong is delivered as an OK response with message id ("0", 0), built by
                    // pongResponse.
                    listener.onMessage(Connection.this, pongResponse());
                }

                @Override
                public void onControl(byte[] data) {
                    logger.info("[Wtls] " + connectionId + " server control");
                    // A control frame needs a type byte plus at least one payload byte; types
                    // missing from noAckPushMapping are dropped.
                    if (data == null || data.length <= 1) {
                        return;
                    }
                    //根据类型解析
                    int type = (data[0] & 0xff);
                    if (noAckPushMapping != null && noAckPushMapping.containsKey(type)) {
                        String url = noAckPushMapping.get(type);
                        Request request = Request.request(url, MessageID.newMid());
                        request.set("dt", "p");
                        byte[] payload = new byte[data.length - 1];
                        System.arraycopy(data, 1, payload, 0, payload.length);
                        request.payload(payload);
                        request.attr(Attributes.NO_ACK).set(true);
                        request.attr(Attributes.SIZE_OF_HEADER).set(0);
                        request.attr(Attributes.SIZE_OF_BODY).set(payload.length);
                        logMessage(request);
                        listener.onMessage(Connection.this, request);
                    } else {
                        return;
                    }
                }

                @Override
                public void onFailed(String code) {
                    logger.error("[Wtls] " + connectionId + " onFailed " + code);
                    // Clearing the stored session makes the next connect do a full handshake
                    // instead of resuming.
                    if (sessionContext != null) {
                        sessionContext.setSession(null);
                        sessionContext.setAuthed(false);
                    }
                    close(new ProtocolException(code));
                }
            });
            // Decoded messages are delivered after handleInput returns, so session callbacks run
            // before any data from the same read.
            for (byte[] lwsOutput : lwsOutputs) {
                List<Message> messages = codec.decode(ByteBuffer.wrap(lwsOutput));
                for (Message message : messages) {
                    logMessage(message);
                    listener.onMessage(this, message);
                }
            }
        } else {
            readBuffer.put(buffer);
            readBuffer.flip();
            List<Message> messages = codec.decode(readBuffer);
            for (Message message : messages) {
                logMessage(message);
                listener.onMessage(this, message);
            }
            // compact moves any partial message to the start of the buffer, so the next read
            // appends to it.
            readBuffer.compact();
        }
    }

    /**
     * Skipped when data arrived within the last 5 seconds; LWS sends a ping packet and other
     * protocols send a request to "/!". Write errors are only logged.
     */
    public void ping() {
        if ((SystemClock.elapsedRealtime() - lastReadTime) < 5 * 1000L) {
            logger.info("[Connection] ping checked, last received less than 5s");
            return;
        }
        try {
            logger.info("[Connection] need to ping " + describe());
            writeLocked(protocol == TransportProtocol.LWS ? PacketCodec.encode(lwsSession.createPing())
                    : codec.encode(Request.request("/!", MessageID.newMid())));
        } catch (IOException e) {
            logger.errorThrowable("[Connection] ping exception", e);
        }
    }

    private Message pongResponse() {
        return new Response(Constants.Status.OK.code, new MessageID("0", 0));
    }

    public ConnectionListener listener;

    /**
     * Builds a debug dump of the connection description, the start line (prefixed "LWP " for
     * requests) and one name:value line per header value.
     */
    private void logMessage(Message message) {
        StringBuilder sb = new StringBuilder(describe());
        sb.append("\n");
        if (message instanceof Request) {
            sb.append("LWP ").append(message.startLine());
        } else {
            sb.append(message.startLine());
        }
        sb.append("\n");
        Map<String, List<String>> headers = message.getHeaders();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            for (String v : entry.getValue()) {
                sb.append(entry.getKey())
                        .append(":")
                        .append(v).append("\n");
            }
        }
        sb.append("\n");
        logger.debug(sb.toString());
    }

    /**
     * Gives "[id local >>> remote]" once a socket exists, otherwise "[id NotYetConnected]".
     */
    public String describe() {
        StringBuilder sb = new StringBuilder("[");
        if (connectionId != null) {
            sb.append(connectionId).append(" ");
        }
        Socket socket = getSocket();
        if (socket != null) {
            sb.append(socket.getLocalSocketAddress()).append(" >>> ").
                    append(socket.getRemoteSocketAddress());
        } else {
            sb.append("NotYetConnected");
        }
        sb.append("]");
        return sb.toString();
    }

    public URI getUri() {
        return uri;
    }

    protected abstract Socket getSocket();

    /**
     * Receives decoded messages, synthetic responses and pushes, plus connect, connect-failure and
     * close events; callbacks run on whichever thread called receive, close, connect or flush.
     */
    public interface ConnectionListener {

        void onMessage(Connection connection, Message message);

        void onConnected(Connection connection);

        void onConnectFailed(Connection connection, Throwable e);

        void onClosed(Connection connection, Throwable e);
    }

    /**
     * Generates a random connection id.
     */
    private String generateId() {
        // 16 random bytes go through a name-based (MD5) UUID, and the top 64 bits are printed as
        // hex, so the id has at most 16 hex characters and leading zeros are dropped.
        byte[] uuid = new byte[16];
        Random random = new Random();
        random.nextBytes(uuid);
        UUID uid = UUID.nameUUIDFromBytes(uuid);
        return Long.toHexString(uid.getMostSignificantBits());
    }

    public String getId() {
        return connectionId;
    }
}
