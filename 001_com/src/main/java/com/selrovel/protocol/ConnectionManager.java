/*
 * Keeps one authenticated master connection, an optional backup that can replace it, and up to two
 * slaver connections to a remote server, and routes messages through them. Outgoing messages go
 * into the master or slaver queue, and requests are also recorded in pendingRequests with a
 * timeout task. The poller drains the queues through newMessage and reports back through
 * onConnected, onMessage, onClosed and onConnectFailed. Responses are matched to pending requests
 * by id. Requests left unanswered on a dropped connection are queued again up to a retry limit or
 * failed with a local status. Authentication runs after each connect, and the master queue stays
 * suspended until the master is authed.
 */
package com.selrovel.protocol;

import android.os.SystemClock;

import com.selrovel.protocol.android.DeviceListener;
import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.ExtensionWrap;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.NetworkListener;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.android.TokenListener;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.connection.BioPoller;
import com.selrovel.protocol.connection.Connection;
import com.selrovel.protocol.connection.ConnectionPoller;
import com.selrovel.protocol.connection.KeepAlive;
import com.selrovel.protocol.connection.NioConnector;
import com.selrovel.protocol.connection.SessionContext;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Messages;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;
import com.selrovel.protocol.log.LogUploader;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.Loggers;
import com.selrovel.protocol.log.PerfLogger;
import com.selrovel.protocol.network.NetworkState;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.push.PushDispatch;
import com.selrovel.protocol.schedule.ScheduleEngine;
import com.selrovel.protocol.thread.TaskExecutor;
import com.selrovel.protocol.util.ByteUtils;
import com.selrovel.protocol.util.KeyConfig;
import com.selrovel.protocol.util.SignUtils;
import com.selrovel.protocol.util.StringUtils;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Acts as the listener and callback for every connection it creates, as the keep-alive flusher and
 * as a push command target. Its state is shared between caller threads and tasks on ioExecutor, so
 * the connection references are volatile and the shared collections are synchronized or
 * copy-on-write.
 */
public class ConnectionManager implements Attributes,
        Connection.ConnectionListener, Connection.ConnectionCallback,
        KeepAlive.Flusher, CommandHandler.Command {

    /**
     * Role of a connection, stored in each connection's CONNECT_TYPE attribute. SLAVER's value 2
     * is the most slaver connections connect and sendMessage will open; MASTER's value is not read
     * here.
     */
    public static enum ConnectType {
        MASTER(1), SLAVER(2);
        int value;

        ConnectType(int cnt) {
            value = cnt;
        }
    }

    Logger logger = Loggers.getLogger();

    /**
     * Only connection whose closing triggers master cleanup, keep-alive and listener notification;
     * set to null by resetMaster and swapped with the backup in onAuthed.
     */
    volatile Connection masterConnection;

    // standby connection that may take over as master
    volatile Connection backupConnection;

    /**
     * Copy-on-write so the slaver ping and close tasks can iterate while onClosed or
     * onConnectFailed remove entries.
     */
    volatile List<Connection> slaverConnections;

    /**
     * pending messages will be send out from the queue
     */
    Messages masterQueue = new Messages();

    /**
     * Messages sent over slaver connections
     */
    Messages slaverQueue = new Messages();

    /**
     * Those requests are pending for response
     */
    final Map<String, Request> pendingRequests = Collections.synchronizedMap(new HashMap<String, Request>());

    /**
     * Runs every connect, timeout, auth, close and notify task, and can cancel a delayed task
     * through removeRunnable.
     */
    TaskExecutor ioExecutor;

    /**
     * Either an NioConnector or a BioPoller, chosen by initIo; null until the first connect.
     */
    ConnectionPoller connector;

    List<NetworkListener> networkListeners;

    KeepAlive keepAlive;

    ScheduleEngine scheduleEngine;

    /**
     * Latest state passed to onNetworkChanged, or refreshed in onConnected; null means no state is
     * known yet.
     */
    NetworkState.ConnectionState networkState;

    /**
     * Session authed flag shared by the master and the backup, which are both created with it, so
     * a backup can reuse an authed session.
     */
    SessionContext sessionState;

    /**
     * Starts at construction time, so the first heartbeat is held back until two minutes have
     * passed after the manager was built.
     */
    private long lastHeartbeatTime = SystemClock.elapsedRealtime();

    Extension extension;

    /**
     * Device auth request in flight on the master, at most one at a time; resetMaster withdraws it
     * when the master goes away.
     */
    private Request masterAuthRequest = null;

    /**
     * Token auth request in flight on the master; while set, further master AuthTasks only park
     * their reply in pendingAuthReply.
     */
    private Request authingRequest = null;

    /**
     * Armed when slaver traffic has gone quiet, so the slavers close after Config._SLAVE_IDLE;
     * guarded by timerLock together with slaverPingTimer.
     */
    private SlaverIdleTask slaverIdleTimer = null;

    /**
     * Pings the slavers while slaver traffic is active; at most one of the two slaver timers is
     * meant to be armed after a lock-guarded switch.
     */
    private SlaverPingTask slaverPingTimer = null;

    private ReentrantLock timerLock = new ReentrantLock();

    /**
     * Master requests marked ABANDON_NETWORK_FAILED; when the master closes, their pending entries
     * and timeout tasks are dropped without any reply.
     */
    private List<Request> timeoutRequests = new CopyOnWriteArrayList<Request>();

    /**
     * The extension may be null here and set later through setExtension; sessionState is created
     * last, after the keep-alive, which is handed this manager as its flusher.
     */
    public ConnectionManager(TaskExecutor executor, Extension e, ScheduleEngine engine) {
        extension = e;
        slaverConnections = new CopyOnWriteArrayList<Connection>();
        ioExecutor = executor;
        networkListeners = new CopyOnWriteArrayList<NetworkListener>();
        keepAlive = new KeepAlive(executor, this);

        scheduleEngine = engine;
        if (e != null) {
            setExtension(e);
        }

        sessionState = new SessionContext();
    }

    /**
     * Wraps the extension and copies its no-auth uris and vhost into both queues, which use them
     * to decide which messages wait for auth. It also sets the global public keys, so calling it
     * again replaces all of these.
     */
    public void setExtension(Extension e) {
        extension = new ExtensionWrap(e);
        masterQueue.setNoAuthUris(e.noAuthUris());
        masterQueue.setVhost(e.vhost());
        slaverQueue.setNoAuthUris(e.noAuthUris());
        slaverQueue.setVhost(e.vhost());
        KeyConfig.pubkeys = e.pubkeys();
    }

    /**
     * Clears all queues, pending requests, the token and the session, then closes every connection
     * with RESET_CLOSE; keep-alive is left running.
     */
    public void stop() {
        resetState(Connection.RESET_CLOSE);
    }


    /**
     * Stops keep-alive first and closes with DESTROY_CLOSE; onClosed and onConnectFailed skip
     * restarting keep-alive for that cause unless Config._KEEP_ALIVE is set.
     */
    public void pause() {
        keepAlive.stop();
        resetState(Connection.DESTROY_CLOSE);
    }

    /**
     * Clears authToken so a later auth with the same token is sent again instead of being answered
     * OK at once. Pending replies are dropped without being called.
     */
    private void resetState(IOException e) {
        authToken = null;
        masterQueue.clear();
        slaverQueue.clear();
        pendingRequests.clear();
        sessionState.reset();
        closeAll(e);
    }

    /**
     * Entry point for periodic upkeep: opens any missing connection, then sends a heartbeat if one
     * is due.
     */
    public void maintain() {
        ensureConnected();
        sendPing();
    }

    /**
     * Send heartbeat packet, unless the last one went out less than two minutes ago
     */
    private void sendPing() {
        try {
            if (masterConnection == null || !masterConnection.connected) {
                logger.info("[Ping] master not connected");
                return;
            }
            // Heartbeats use the fixed message id ("0", 0), so a heartbeat that still has an entry
            // in pendingRequests under that key blocks another one.
            MessageID mid = new MessageID("0", 0);
            if (pendingRequests.containsKey(mid.toString())) {
                logger.info("[Ping] master already sent heartbeat");
                return;
            }
            long current = SystemClock.elapsedRealtime();
            // The gap is measured on the elapsed-realtime clock: last 100000 and now 190000 give
            // 90000, under 120000, so no ping; at 220001 the gap is 120001 and the ping goes out.
            if (current - lastHeartbeatTime < 120000L) {
                logger.info("[Ping] master last heartbeat less than 2 minutes");
                return;
            }
            // Built with Request.request and an explicit id, so the id check above matches this
            // ping while it is pending.
            Request ping = Request.request("/!", mid,
                    (int) Config._REQUEST_TIMEOUT);
            ping.attr(HEART_BEAT).set(true);
            ping.setReply(new Reply<Response>() {
                public void on(Response response) {
                    int code = response.status().code;
                    logger.info("[Ping] response " + code);
                    // A locally produced timeout closes the master and slavers, which leads to
                    // onClosed and a reconnect through keep-alive.
                    if (code == Constants.Status.REQUEST_TIMEOUT.code) {
                        closeAll(new Connection.PingTimeoutException());
                    }
                }
            });
            sendMessage(ping);
            // Recorded only after sendMessage returns, so an exception before this point leaves
            // the time unchanged and allows another try on the next maintain.
            lastHeartbeatTime = current;
        } catch (Exception e) {
            logger.errorThrowable("[Ping] error", e);
        }
    }


    /**
     * Ensure that master and slaver connection is alive
     */
    private void ensureConnected() {
        // The master is opened only when no master object exists at all; a master still connecting
        // counts as present.
        if (masterConnection == null) {
            connect(Config._IO_TYPE, ConnectType.MASTER);
        }
        // Slavers are opened only while slaver messages are waiting; connect itself enforces the
        // limit of two.
        if (!slaverQueue.isEmpty()) {
            connect(Config._IO_TYPE, ConnectType.SLAVER);
        }
    }

    /**
     * Create a new connection if not exist, connect to
     * remote server.
     */
    synchronized void connect(Connection.IoType ioType, ConnectType type) {
        Connection connection = null;
        // Makes sure the connector matches the I/O type before a connection is created from it.
        initIo(ioType);
        Map<String, String> cacheHeader = buildCacheHeaders();
        // Synchronized with the null check, so two callers cannot both create a master; the master
        // shares sessionState and the cache headers.
        if (type == ConnectType.MASTER) {
            if (masterConnection != null) {
                logger.infoFormat("[Connection] master connection already init %s", masterConnection.describe());
                return;
            }
            connection = connector.create(this, cacheHeader, sessionState);
            masterConnection = connection;
        } else {
            // Slavers get no session context, so each authenticates on its own and is not reused
            // as a master.
            if (slaverConnections.size() < ConnectType.SLAVER.value) {
                connection = connector.create(this, cacheHeader, null);
                slaverConnections.add(connection);
            }
        }
        // Reached when a master already exists or the slaver limit is full, so no connect task or
        // timeout is scheduled.
        if (connection == null) {
            return;
        }
        // Tagged before connecting because newMessage, putBack, retryWaiting and the auth logic
        // all route by this attribute.
        connection.attr(CONNECT_TYPE).set(type);
        logger.infoFormat("[Connection] init connection %s %s to %s", ioType, type, connection.describe());
        startConnect(connection);
    }

    /**
     * Takes the extension's cache headers and fills in ua, did and net-type only when absent,
     * while vhost always overrides. The result is a new map, so callers can change it freely.
     */
    Map<String, String> buildCacheHeaders() {
        Map<String, String> cacheHeaders = new HashMap<String, String>();
        if (extension.cacheHeaders() != null) {
            cacheHeaders.putAll(extension.cacheHeaders());
        }
        if (!cacheHeaders.containsKey("ua")) {
            cacheHeaders.put("ua", ByteUtils.getUserAgent());
        }

        if (!cacheHeaders.containsKey("did")) {
            cacheHeaders.put("did", ByteUtils.getDeviceId());
        }

        if (extension != null && extension.vhost() != null) {
            cacheHeaders.put("vhost", extension.vhost());
        }
        if (!cacheHeaders.containsKey("net-type")) {
            cacheHeaders.put("net-type", ByteUtils.getNetworkState(null).type.label);
        }
        return cacheHeaders;
    }

    /**
     * Reuses a running connector of the requested kind; a connector of the other kind is stopped
     * with stopAll before its replacement is started. Failures are only logged, so connector can
     * remain null or stay the old instance.
     */
    void initIo(Connection.IoType ioType) {
        if (ioType == Connection.IoType.NIO) {
            try {
                if (connector != null) {
                    if (connector instanceof NioConnector) {
                        return;
                    } else {
                        connector.stopAll();
                    }
                }
                connector = new NioConnector(ioExecutor, this,
                        extension.noAckPushUri(), extension.noAckRpcUri());
                connector.start();
            } catch (Exception e) {
                logger.errorThrowable("[IO] nio poll error", e);
            }
        }
        if (ioType == Connection.IoType.BIO) {
            try {
                if (connector != null) {
                    if (connector instanceof BioPoller) {
                        return;
                    } else {
                        connector.stopAll();
                    }
                }
                connector = new BioPoller(ioExecutor, this, extension.noAckPushUri()
                        , extension.noAckRpcUri());
                connector.start();
            } catch (Exception e) {
                logger.errorThrowable("[IO] bio poll error", e);
            }
        }
    }

    /**
     * Connecting happens on ioExecutor with the next uri from the schedule engine; a null uri is
     * reported as a connect failure, so the failure path removes the connection and marks it
     * failed.
     */
    private void startConnect(final Connection connection) {
        ioExecutor.execute(new TaskExecutor.Task("connect") {
            public void run() {
                if (connection == null) {
                    return;
                }
                URI uri = scheduleEngine.nextUri();
                logger.infoFormat("[Connection] start connection %s to %s", uri, connection.describe());
                if (uri == null) {
                    onConnectFailed(connection, new SocketException("uri is null"));
                } else {
                    connection.connect(uri, extension.vhost());
                }
            }

        });
        // Wakes the connector so it notices the newly submitted connection without waiting out a
        // poll.
        connector.wakeUp();
        // Delayed by 60000 ms; it closes the connection only if it has neither connected nor
        // closed by then. onAuthed and onConnectFailed cancel it through TIMEOUT_TASK.
        TaskExecutor.Task timeout = new TaskExecutor.Task("connect-timeout", 60000) {
            public void run() {
                if (connection != null && !connection.connected && !connection.closed) {
                    connection.close(new Connection.CloseException("connect timeout"));
                }
            }
        };
        // Submitted before the attribute is set; the attribute is needed only for cancelling it
        // later.
        ioExecutor.execute(timeout);
        if (connection != null) {
            connection.attr(TIMEOUT_TASK).set(timeout);
        }
    }


    /**
     * Queues a message; requests also get a timeout task
     */
    public void sendMessage(Message message) {
        if (message instanceof Request) {
            Request request = (Request) message;
            // Requests without an id get a fresh one here, because pendingRequests and response
            // matching are keyed by that id.
            if (request.getMessageID() == null) {
                request.setMessageID(MessageID.newMid());
            }
            // Pend time is the start of the measured round trip in logAccess.
            request.setPendTime(SystemClock.elapsedRealtime());
            String id = request.getId();
            pendingRequests.put(id, request);
            // Only master-bound requests can be registered for abandonment; contains prevents
            // duplicates when the same request is sent again.
            if (!message.hasAttr(SLAVER) &&
                    request.hasAttr(ABANDON_NETWORK_FAILED) && !timeoutRequests.contains(request)) {
                timeoutRequests.add(request);
            }
            // Without an available network, non-retry requests get a shorter timeout
            if (networkState == null || !networkState.connected) {
                if (!request.booleanAttr(RETRY)) {
                    if (request.getTimeout() > Config._REQUEST_TIMEOUT_FOR_WIFI) {
                        request.setTimeout(Config._REQUEST_TIMEOUT_FOR_WIFI);
                    }
                }
            }
            // With a ready master and a retryable request, Config._BACKUP starts a backup check
            // after Config._BACKUP_TIMEOUT instead of the plain timeout, and that check schedules
            // the real timeout itself.
            TaskExecutor.Task task;
            if (Config._BACKUP && masterConnection != null
                    && masterConnection.ready && request.booleanAttr(RETRY)) {
                task = new BackupConnectTask(request, Config._BACKUP_TIMEOUT);
            } else {
                task = new RequestTimeoutTask(request);
            }
            ioExecutor.execute(task);
        }
        // Any slaver send cancels the idle timer and starts the ping timer. The unlocked null
        // check is repeated under timerLock so that only one thread swaps the timers.
        if (message.hasAttr(SLAVER)) {
            if (slaverIdleTimer != null) {
                try {
                    timerLock.lock();
                    if (slaverIdleTimer != null) {
                        logger.info("[Connection] send again, remove idle timer");
                        slaverIdleTimer.stop();
                        ioExecutor.removeRunnable(slaverIdleTimer);
                        slaverIdleTimer = null;
                    }
                    if (slaverPingTimer == null) {
                        slaverPingTimer = new SlaverPingTask("slaver-ping");
                        ioExecutor.execute(slaverPingTimer);
                        logger.info("[Connection] slave ping timer start");
                    }
                } finally {
                    timerLock.unlock();
                }
            }
            // Opens a slaver on demand before queuing, so the message can go out as soon as that
            // slaver authenticates.
            if (slaverConnections.size() < ConnectType.SLAVER.value) {
                connect(Config._IO_TYPE, ConnectType.SLAVER);
            }
            slaverQueue.offer(message);
        } else {
            // PRE_SLAVER messages still go through the master but open a slaver ahead of the
            // slaver traffic that follows.
            if (message.hasAttr(PRE_SLAVER)) {
                if (slaverConnections.size() < ConnectType.SLAVER.value) {
                    connect(Config._IO_TYPE, ConnectType.SLAVER);
                }
            }
            masterQueue.offer(message);
        }
        if (connector != null) {
            connector.wakeUp();
        }
    }

    /**
     * Decides, after a retryable request has waited a while, whether to race a second master-type
     * connection against the current master. It then always schedules the request's normal
     * timeout.
     */
    class BackupConnectTask extends TaskExecutor.Task {
        Request request;

        BackupConnectTask(Request req, int timeout) {
            super("backup", timeout);
            request = req;
        }

        /**
         * A null request comes from onNetworkChanged and only probes the master; a request already
         * answered or failed means nothing remains to do.
         */
        public void run() {
            if (request != null && !pendingRequests.containsKey(request.getId())) {
                return;
            }
            // A backup is tried only when the session is authed, so it can reuse the session, and
            // only when no backup already exists.
            boolean valid = masterConnection != null && masterConnection.ready
                    && backupConnection == null
                    && sessionState.isAuthed();
            if (valid) {
                logger.info("[Connection] backup timer run");
                // The backup is created but not connected yet; it connects only if the probe ping
                // below times out.
                backupConnection = connector.create(ConnectionManager.this, null, sessionState);
                backupConnection.attr(CONNECT_TYPE).set(ConnectType.MASTER);
                // Probe ping sent on the master with a new id and RETRY off, so a dead master
                // leads to a local REQUEST_TIMEOUT instead of a retry.
                Request ping = Request.request("/!", MessageID.newMid(),
                        (int) Config._REQUEST_TIMEOUT);
                ping.attr(RETRY).set(false);
                ping.setReply(new Reply<Response>() {
                    public void on(Response response) {
                        logger.info("[Connection] backup response " + response.status().code);
                        // Timeout means the master looks stuck, so the backup connects and, once
                        // authed, replaces the master in onAuthed. Any other reply drops the
                        // unused backup.
                        if (backupConnection != null && (response.status().code == Constants.Status.REQUEST_TIMEOUT.code)) {
                            backupConnection.stats.total.start();
                            startConnect(backupConnection);
                        } else {
                            backupConnection = null;
                        }
                    }
                });
                sendMessage(ping);
                // The delayed request now gets its full timeout, counted from this point and not
                // from its first send.
                if (request != null) {
                    ioExecutor.execute(new RequestTimeoutTask(request));
                }
            } else {
                if (request != null) {
                    ioExecutor.execute(new RequestTimeoutTask(request));
                }
            }
        }
    }

    /**
     * Fails a request with REQUEST_TIMEOUT once its timeout passes, unless the request has already
     * left pendingRequests. Constructing it stores the task in the request so that a response can
     * cancel it.
     */
    class RequestTimeoutTask extends TaskExecutor.Task {
        Request request;

        RequestTimeoutTask(Request req) {
            super("timeout-" + req.getId(), req.getTimeout());
            request = req;
            // Overwrites any earlier timeout task of this request, so only the newest one can be
            // cancelled through the attribute.
            request.attr(TIMEOUT_TASK).set(this);
        }

        public void run() {
            String id = request.getId();
            // Removing first makes this race-free against onMessage: whichever takes the entry out
            // of pendingRequests handles the request, and the other returns.
            Request re = pendingRequests.remove(id);
            timeoutRequests.remove(request);
            if (re == null) {
                return;
            }
            // A request still in a queue never reached the wire; it is taken out so that it is not
            // sent after it has been failed.
            if (masterQueue.remove(request)
                    || slaverQueue.remove(request)) {
                logger.warn(String.format("[Request] not send and timeout %s %s", request.startLine(), request.getId()));
            }
            // Cleared so failRequest finds no task to cancel, since this task is the one running.
            request.attr(TIMEOUT_TASK).set(null);
            failRequest(request, Constants.Status.REQUEST_TIMEOUT);
        }
    }

    /**
     * Action will run if the connection is idle for while
     */
    class SlaverIdleTask extends TaskExecutor.Task {
        /**
         * Runs once, Config._SLAVE_IDLE after switchToIdle armed it.
         */
        protected SlaverIdleTask(String name) {
            super(name, Config._SLAVE_IDLE);
        }

        /**
         * Closes all slavers only if nothing slaver-bound arrived meanwhile; slaverIdleTimer is
         * left set, and onClosed reopens slavers when messages are waiting.
         */
        public void run() {
            if (!slaverQueue.isEmpty()) {
                logger.info("[Connection] time up but slave waiting not empty");
                return;
            }
            logger.info("[Connection] slavers idle time up");
            closeSlavers(Connection.IDLE_TIMEOUT);
        }
    }

    /**
     * Repeating task that keeps slavers alive while slaver messages are queued and closes slavers
     * that have gone silent.
     */
    class SlaverPingTask extends TaskExecutor.Task {
        protected SlaverPingTask(String name) {
            super(name, Config._SLAVE_PING);
        }

        /**
         * Runs every Config._SLAVE_PING ms while armed; switchToIdle stops and removes it.
         */
        public void run() {
            if (slaverQueue.isEmpty()) {
                logger.info("[Connection] slaver waiting empty, timer terminate");
            } else {
                logger.info("[Connection] slaver ping timer, " + slaverConnections.size() + " slavers");
                for (Connection c : slaverConnections) {
                    long current = SystemClock.elapsedRealtime();
                    // More than 11000 ms since the last read counts as dead: last read at 50000
                    // and now 61500 gives 11500, so the slaver is closed; otherwise it is pinged.
                    if (current - c.lastReadTime > 11000L) {
                        closeConnection(c, new Connection.PingTimeoutException());
                    } else {
                        c.ping();
                    }
                }
            }
            // Reschedules itself on every run, including when the queue is empty; only
            // switchToIdle ends the cycle.
            ioExecutor.execute(this);
        }
    }

    /**
     * Responses complete their pending request; anything else is a server push, which is
     * dispatched locally or handed to LWP, with its reply sent back on the master.
     */
    public void onMessage(Connection connection, Message message) {
        if (message instanceof Response) {
            String id = message.getId();
            // Removal decides ownership: a response that arrives after a timeout or a failure
            // finds nothing and is dropped.
            Request request = pendingRequests.remove(id);
            if (request == null) {
                logger.warnFormat("[Request] Receive response after timeout %s %s", message.startLine(), id);
                return;
            }
            timeoutRequests.remove(request);
            // Cancels the timeout or backup task so it cannot fail a request that has already been
            // answered.
            TaskExecutor.Task timeout = request.attr(TIMEOUT_TASK).get();
            if (timeout != null) {
                ioExecutor.removeRunnable(timeout);
            }
            // Removes the id from the connection's unacknowledged set so that retryWaiting does
            // not send it again if this connection drops.
            connection.getPendingAcks().remove(id);
            request.setEndTime(SystemClock.elapsedRealtime());
            Response response = (Response) message;

            // An answered slaver request may be the last one, so the slaver may go idle.
            if (request.hasAttr(SLAVER)) {
                switchToIdle();
            }
            logAccess(request, response, networkListeners);
            // REMOTE requests came in through LWP, so their response goes back the same way and
            // not to a local reply.
            if (request.booleanAttr(REMOTE)) {
                LWP.onRemoteMessage(response);
            } else {
                if (request.getReply() == null) {
                    logger.error("[Request] Reply is null " + request.startLine());
                    return;
                }
                request.getReply().on(response);
            }
        } else {
            // Non-responses are treated as requests pushed by the server; the header and body
            // sizes are expected to be set by the connection.
            final Request request = (Request) message;
            Integer headerSize = request.attr(SIZE_OF_HEADER).get(), bodySize = request.attr(SIZE_OF_BODY).get();
            // The logged size counts the header twice: header 20 and body 100 log 140, while the
            // listeners below are given 120 as bytes received.
            logger.infoFormat("[Push] receive %s %s %s", request.startLine(), request.getId(), headerSize * 2 + bodySize);
            logger.debugFormat("[Push] size %s %s", headerSize, bodySize);
            for (NetworkListener ne : networkListeners) {
                ne.onRequest(0, headerSize + bodySize, request.startLine());
            }
            // The reply is set before dispatch, so any handler can answer the push; the answer
            // always goes on the master queue.
            request.setReply(new Reply<Response>() {
                public void on(Response response) {
                    Boolean noAck = request.attr(NO_ACK).get();
                    // A missing NO_ACK attribute counts as false, so the response is sent back.
                    if (noAck == null || !noAck) {
                        masterQueue.offer(response);
                    }
                    logger.infoFormat("[Push] callback %s %s %s", request.startLine(), request.getId(), response.startLine());
                }
            });
            // A push no local handler takes is marked REMOTE and forwarded to LWP.
            if (!PushDispatch.dispatch(request)) {
                request.attr(REMOTE).set(true);
                LWP.onRemoteMessage(request);
            }
        }
    }

    /**
     * Arms the idle timer and stops the ping timer when no slaver messages are waiting. The null
     * check is repeated under timerLock, and the ping timer is stopped even if an idle timer was
     * already armed.
     */
    private void switchToIdle() {
        if (slaverIdleTimer == null && slaverQueue.isEmpty()) {
            timerLock.lock();
            try {
                if (slaverIdleTimer == null) {
                    slaverIdleTimer = new SlaverIdleTask("slaver-idle");
                    ioExecutor.execute(slaverIdleTimer);
                    logger.info("[Connection] slave idle timer start");
                }
                if (slaverPingTimer != null) {
                    slaverPingTimer.stop();
                    ioExecutor.removeRunnable(slaverPingTimer);
                    slaverPingTimer = null;
                    logger.info("[Connection] slave ping timer stop");
                }
            } finally {
                timerLock.unlock();
            }
        }
    }

    /**
     * Called by the connector to get the next outgoing message for a connection. Any type other
     * than MASTER, the backup excepted, reads the slaver queue, and a null result means nothing
     * can be sent within the timeout.
     */
    public Message newMessage(final Connection connection, final long timeout) {
        Message out = null;
        try {
            // The backup is tagged MASTER, so it also drains the master queue.
            if (connection.attr(CONNECT_TYPE).get() != ConnectType.MASTER) {
                out = slaverQueue.poll(timeout);
            } else {
                out = pollFromQueue(connection, timeout);
            }
            if (out instanceof Request) {
                // wifi-only requests are cancelled on other networks
                if (out.booleanAttr(WIFI_ONLY)) {
                    if (networkState != null && networkState.type != NetworkState.NetworkType.WIFI) {
                        failRequest((Request) out, Constants.Status.REQUEST_CANCELLED);
                        // A cancelled wifi-only request is replaced by polling again; each
                        // cancelled request in a row adds one level of recursion.
                        out = newMessage(connection, timeout);
                    }
                }
            }
        } catch (Exception e) {
            logger.errorThrowable("[IO] poll message error", e);
        }
        return out;
    }

    /**
     * Returns a message the connection could not send to the tail of its role's queue; the request
     * stays in pendingRequests and keeps its timeout.
     */
    public void putBack(Connection connection, Message message) {
        logger.info(String.format("[Request] put back %s %s", message.startLine(), message.getId()));
        if (connection.attr(CONNECT_TYPE).get() == ConnectType.MASTER) {
            masterQueue.offer(message);
        } else {
            slaverQueue.offer(message);
        }
    }

    /**
     * The slaver queue is woken only while it holds messages.
     */
    public void wakeUpQueues() {
        masterQueue.wakeUp();
        if (!slaverQueue.isEmpty()) {
            slaverQueue.wakeUp();
        }
    }


    /**
     * Send time and the sending connection are recorded for requests only; logAccess reads SEND_BY
     * to log the connection id.
     */
    public void markSent(Message message, Connection c) {
        if (message instanceof Request) {
            Request request = (Request) message;
            request.setSendTime(SystemClock.elapsedRealtime());
            message.attr(SEND_BY).set(c);
        }
    }

    /**
     * Compares the token with the last one, stores a new one, then authenticates the master, the
     * backup and every slaver that is not ready. Only the master auth answers the callback; the
     * others pass null.
     */
    public synchronized void auth(String token, final Reply<Response> callback) {
        Reply<Response> reply = callback;

        // A null callback is replaced by a no-op, so the code below can call reply.on without null
        // checks.
        if (reply == null) {
            logger.error("[Auth] callback empty");
            reply = new Reply<Response>() {
                public void on(Response response) {

                }
            };
        }
        // A null token is rejected with BAD_REQUEST and leaves the stored token and connections
        // unchanged.
        if (token == null) {
            logger.error("[Auth] token is null");
            reply.on(new Response(Constants.Status.BAD_REQUEST.code));
            return;
        }
        // The same token counts as success without a network round trip, even while a master auth
        // is still in flight.
        if (token.equals(authToken)) {
            logger.info("[Auth] same auth token " + token.hashCode());
            reply.on(new Response(Constants.Status.OK.code));
            return;
        }
        logger.info("[Auth] new token " + token.hashCode() + " last token "
                + (authToken == null ? null : authToken.hashCode()));
        authToken = token;

        // A master that is not ready gets an AuthTask; if it has not connected yet, the task parks
        // the reply in pendingAuthReply.
        if (masterConnection != null && !masterConnection.ready) {
            submitAuth(masterConnection, reply);
        } else if (masterConnection == null) {
            logger.info("[Auth] master is null");
            reply.on(new Response(Constants.Status.NETWORK_BROKEN.code));
        } else if ((!sessionState.isAuthed()) && masterConnection != null && masterConnection.ready) {
            masterConnection.ready = false;
            logger.info("[Auth] master not authed after backup refresh");
            submitAuth(masterConnection, reply);
        } else {
            logger.info("[Auth] master has authed");
            reply.on(new Response(Constants.Status.OK.code));
        }

        // A backup or slaver authenticates with the new token without its own callback.
        if (backupConnection != null && !backupConnection.ready) {
            submitAuth(backupConnection, null);
        }
        for (Connection slaver : slaverConnections) {
            if (!slaver.ready) {
                submitAuth(slaver, null);
            }
        }
    }

    /**
     * Auth always runs on ioExecutor, so callers never send or block on the connection themselves.
     */
    private void submitAuth(Connection connection, Reply<Response> callback) {
        ioExecutor.execute(new AuthTask(connection, callback));
    }

    /**
     * Last token given to auth; null means no token yet, which makes AuthTask try device auth
     * instead.
     */
    volatile String authToken = null;

    // the reply of an auth asked for before the master connected or while another master auth was
    // in flight; the next master auth answers it
    private volatile Reply<Response> pendingAuthReply = null;

    /**
     * Authenticates one connection, master, backup or slaver, by token, or starts device auth on
     * the master when no token is known. For the master it also passes a parked caller reply on to
     * the auth that answers it.
     */
    class AuthTask extends TaskExecutor.Task {
        Connection connection;
        Reply<Response> callback;

        AuthTask(Connection c, Reply<Response> callback) {
            super("conn-auth");
            this.connection = c;
            this.callback = callback;
        }

        public void run() {
            logger.info("[Connection] auth task run");

            // The backup is tagged MASTER, so it takes the master paths below, including answering
            // parked replies and setting authingRequest.
            final boolean isMaster = connection.attr(Attributes.CONNECT_TYPE).get() == ConnectType.MASTER;
            // A master run without its own reply takes over any parked reply, so that reply is
            // answered by this auth.
            if (isMaster && callback == null) { callback = pendingAuthReply; pendingAuthReply = null; }
            // Without a token the device auth request is sent only on a connected, not ready,
            // unauthed master with no device auth already in flight, and an app secret present. In
            // every case the extension is asked for a token and the task ends.
            if (authToken == null) {
                // An empty app secret means no device push
                if (StringUtils.isEmpty(extension.appSecret())) {
                    logger.info("[connection] device push init, app secret empty");
                } else if (!connection.connected || connection.ready
                        || sessionState.isAuthed() || !isMaster) {
                    // Not ready for device auth
                } else if (masterAuthRequest != null) {
                    logger.info("[connection] device push already initial");
                } else {
                    logger.info("[connection] device push init");
                    Request request = buildDeviceAuthRequest();
                    masterAuthRequest = request;
                    if (request != null) {
                        request.setPendTime(SystemClock.elapsedRealtime());
                        pendingRequests.put(request.getId(), request);
                        ioExecutor.execute(new RequestTimeoutTask(request));
                        ioExecutor.execute(new AuthRequestTask(request, connection));
                    }
                }

                logger.info("[Connection] last auth token is null");
                extension.tokenRequired();
                return;
            }
            // A ready connection needs no auth; a reply passed with this task is not called on
            // this path.
            if (connection.ready) {
                logger.info("[Connection] authed");
                return;
            }
            // The reply is kept for later; onConnected submits a new AuthTask without a callback,
            // which then picks it up from pendingAuthReply.
            if (!connection.connected) {
                logger.info("[Connection] not connected");
                if (isMaster && callback != null) pendingAuthReply = callback;
                return;
            }
            // An authed session is reused: the master is marked ready and its queue is resumed
            // without sending the token.
            if (isMaster && sessionState.isAuthed()) {
                logger.info("[Connection] session authed");
                onAuthed(connection);
                return;
            }
            // Only one token auth runs at a time on the master; a later caller replaces any reply
            // already parked.
            if (isMaster && authingRequest != null) {
                logger.info("[Connection] connection already authing");
                // the auth in flight answers this caller too
                if (callback != null) pendingAuthReply = callback;
                return;
            }
            logger.info("[Connection] start auth");
            // Sent on the auth uri with the token; slavers ask for subscribe false.
            Request request = Request.newRequest(extension.authUri());
            if (isMaster) authingRequest = request;
            request.header("token", authToken);
            if (!isMaster) {
                request.header("subscribe", "false");
            }
            addAuthHeaders(request);
            Reply<Response> authReply = new Reply<Response>() {
                public void on(Response response) {
                    try {
                        if (isMaster) authingRequest = null;
                        // A reg-uid in the reply becomes both the registered id and the uid, and
                        // is saved as l_u.
                        if (response.contains("reg-uid")) {
                            Config._REG_ID = response.header("reg-uid");
                            Config._UID = Config._REG_ID;
                            ByteUtils.saveValue("l_u", Config._REG_ID);
                        }
                        PerfLogger.logAuth(Config._REG_ID, response.header("real-ip"),
                                connection.getUri().getHost());
                        connection.stats.register.end();
                        // OK completes the connection through onAuthed; UNAUTHORIZED reports the
                        // token invalid; TRY_LATER runs this task again with delay raised by 10000
                        // while delay is at most 30000, then reports a server error.
                        if (response.status() == Constants.Status.OK) {
                            onAuthed(connection);
                            extension.tokenAuthResult(TokenListener.AuthResult.OK);
                        } else if (response.status() == Constants.Status.UNAUTHORIZED) {
                            extension.tokenInvalid();
                        } else if (response.status() == Constants.Status.TRY_LATER) {
                            // retry with a growing delay
                            if (delay <= 30000) {
                                delay += 10*1000;
                                ioExecutor.execute(AuthTask.this);
                            } else {
                                extension.tokenAuthResult(TokenListener.AuthResult.SERVER_ERROR);
                            }
                        } else {
                            extension.tokenAuthResult(TokenListener.AuthResult.SERVER_ERROR);
                        }
                    } finally {
                        // Runs even if handling throws, so a parked master reply is always
                        // answered with this response; replies are never called for slavers.
                        if (isMaster && callback == null) { callback = pendingAuthReply; pendingAuthReply = null; }
                        if (callback != null && isMaster) {
                            callback.on(response);
                        }
                    }
                }
            };
            request.setReply(authReply);
            request.setPendTime(SystemClock.elapsedRealtime());
            connection.stats.register.begin();
            pendingRequests.put(request.getId(), request);
            ioExecutor.execute(new RequestTimeoutTask(request));
            ioExecutor.execute(new AuthRequestTask(request, connection));
        }
    }

    /**
     * Copies the extension's auth headers into the request, skipping entries whose key or value is
     * empty.
     */
    private void addAuthHeaders(Request request) {
        if (extension.authHeaders() != null && extension.authHeaders().size() > 0) {
            Iterator<Map.Entry<String, String>> it = extension.authHeaders()
                    .entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                String key = entry.getKey();
                String value = entry.getValue();
                if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                    request.header(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Builds the signed device registration request on /reg/init. It returns null when app-key or
     * did are missing from the cache headers, or when signing or building the JSON fails, and its
     * reply clears masterAuthRequest.
     */
    private Request buildDeviceAuthRequest() {
        Request request = Request.newRequest("/reg/init");
        request.attr(RETRY).set(false);
        addAuthHeaders(request);

        String appSecret = extension.appSecret();
        try {
            Map<String, String> cacheheaders = buildCacheHeaders();
            String appKey = cacheheaders.get("app-key");
            String did = cacheheaders.get("did");
            // Both values come from buildCacheHeaders; did is filled from the device when absent,
            // but app-key must come from the extension.
            if (StringUtils.isEmpty(appKey) || StringUtils.isEmpty(did)) {
                logger.error("[Connection] device auth init appKey/did emtpy");
                return null;
            }
            // Wall-clock milliseconds, not elapsed time, are signed and sent, so the receiver can
            // compare them with real time.
            long timestamp = System.currentTimeMillis();
            String sign = SignUtils.sign(appSecret, appKey, did, timestamp);
            JSONObject signObj = new JSONObject();
            signObj.put("signature", sign);
            signObj.put("timestamp", timestamp);
            String body = signObj.toString();
            request.payload(body.getBytes());
        } catch (Throwable t) {
            logger.errorThrowable("[Connection] device auth init failed", t);
            return null;
        }


        final Reply<Response> reply = new Reply<Response>() {
            @Override
            public void on(Response response) {
                masterAuthRequest = null;
                if (response.status() == Constants.Status.OK) {
                    extension.deviceAuthResult(DeviceListener.DeviceAuthResult.OK);
                } else {
                    extension.deviceAuthResult(DeviceListener.DeviceAuthResult.SERVER_ERROR);
                }
            }
        };

        request.setReply(reply);
        return request;

    }


    /**
     * Writes an auth request straight to its connection, bypassing the queues, which would hold
     * messages that need auth until the connection is ready.
     */
    class AuthRequestTask extends TaskExecutor.Task {
        Request request;
        Connection connection;
        AtomicInteger retryCount;

        AuthRequestTask(Request req, Connection c) {
            super("auth-request");
            this.request = req;
            this.connection = c;
            retryCount = new AtomicInteger(0);
        }

        public void run() {
            try {
                logger.info("[Auth] auth task running " + connection);
                // Counts attempts per task; after 10 attempts, the next LaterException fails the
                // request with NETWORK_BROKEN instead of retrying.
                retryCount.incrementAndGet();
                connection.send(request);
                ConnectionManager.this.markSent(request, connection);
                connection.flush();
                wakeUpQueues();
            } catch (IOException e) {
                logger.errorThrowable("[Connection] auth error, retry "
                        + retryCount.get() + " times", e);
                // Only LaterException is retried, with delay set to 20 before resubmitting; other
                // IOExceptions are only logged and leave the request to its timeout.
                if (e instanceof Connection.LaterException) {
                    if (retryCount.get() > 10) {
                        failRequest(request, Constants.Status.NETWORK_BROKEN);
                        return;
                    }
                    delay = 20;
                    ioExecutor.execute(this);
                }
            }
        }
    }

    /**
     * Takes the next master message. If the connection is closed, or not ready while the queue
     * says the message needs auth, the message goes back to the queue tail and null is returned.
     */
    private Message pollFromQueue(Connection connection, long timeout)
            throws InterruptedException {
        Message message = masterQueue.poll(timeout);
        if (message == null) {
            return null;
        }
        // Putting the message back keeps it for the next master instead of losing it on a closing
        // connection.
        if (connection.closed) {
            logger.info("[Trace] " + connection.describe() + " " + message.startLine());
            masterQueue.offer(message);
            return null;
        }
        // Before auth, only messages the queue does not require auth for, such as the no-auth
        // uris, get through.
        if (!connection.ready && masterQueue.needsAuth(message)) {
            logger.debug("[Trace] " + connection.describe() + ", NotAuth yet " + message.startLine());
            masterQueue.offer(message);
            return null;
        } else {
            return message;
        }
    }

    /**
     * Records the new state. On connect, slavers are closed, a live master is probed through a
     * backup check after 100 ms, and missing connections are opened; on disconnect, everything is
     * closed.
     */
    public void onNetworkChanged(NetworkState.ConnectionState state) {
        try {
            logger.info("[Network] network change " + state);
            networkState = state;
            if (state.connected) {
                // Slavers are closed even when the network stays connected, so that they reconnect
                // on the new network as needed.
                closeSlavers(Connection.NETWORK_CHANGE);
                if (masterConnection != null && masterConnection.connected) {
                    ioExecutor.execute(new BackupConnectTask(null, 100));
                }
                ensureConnected();
            } else {
                closeAll(Connection.NETWORK_CHANGE);
            }
        } catch (Throwable e) {
            logger.errorThrowable("[Network] change error", e);
        }
    }

    /**
     * Closing runs on ioExecutor; each close leads to onClosed, which removes the slaver from the
     * list.
     */
    private void closeSlavers(final IOException e) {
        if (slaverConnections.isEmpty()) {
            return;
        }
        ioExecutor.execute(new TaskExecutor.Task("close") {
            public void run() {
                for (Connection connection : slaverConnections) {
                    closeConnection(connection, e);
                }
            }
        });
    }

    /**
     * Both closes are queued tasks, so connections may still be open when this returns.
     */
    public void closeAll(IOException e) {
        closeMaster(e);
        closeSlavers(e);
    }

    /**
     * masterConnection is read when the task runs, so a master created before then is the one
     * closed.
     */
    private void closeMaster(final IOException e) {
        ioExecutor.execute(new TaskExecutor.Task("close") {
            public void run() {
                if (masterConnection != null) {
                    closeConnection(masterConnection, e);
                }
            }
        });
    }

    /**
     * Tolerates a null connection.
     */
    private void closeConnection(Connection c, IOException e) {
        if (c == null) {
            return;
        }
        c.close(e);
    }

    /**
     * Passes the master's consumeCacheRefresh call through when a master exists.
     */
    public void releaseMaster() {
        if (masterConnection != null) {
            masterConnection.consumeCacheRefresh();
        }
    }

    public void stopSchedule(){
        scheduleEngine.stop();
    }

    public void doExecute(String body, Callback<String> callback) {

    }

    /**
     * Cleans up after a closed connection according to its role. The master suspends its queue,
     * retries unanswered work, resets auth state, notifies listeners and restarts keep-alive; the
     * backup retries its work; a slaver is removed and replaced if slaver messages are waiting.
     */
    public void onClosed(Connection connection, Throwable cause) {
        if (connection == masterConnection) {
            masterQueue.suspend();
            // Retrying runs before resetMaster so that the unanswered requests are queued again on
            // the suspended master queue for the next master.
            retryWaiting(connection);
            resetMaster();
            logger.errorThrowable("[Connection] master disconnect " + connection.describe(), cause);
            notifyDisconnected(cause);
            // Keep-alive restarts unless the close was a destroy, or Config._KEEP_ALIVE forces it.
            if (Config._KEEP_ALIVE || !(cause instanceof Connection.DestroyCloseException)) {
                keepAlive.start();
            }
            // Abandonable requests are dropped silently on a master close: their entries and
            // timeouts go away, and their replies are never called.
            for (Request request : timeoutRequests) {
                String id = request.getId();
                timeoutRequests.remove(request);
                pendingRequests.remove(id);
                TaskExecutor.Task timeout = request.attr(TIMEOUT_TASK).get();
                if (timeout != null) {
                    ioExecutor.removeRunnable(timeout);
                }
            }
        } else if (connection == backupConnection) {
            retryWaiting(connection);
            backupConnection = null;
        } else {
            logger.errorThrowable("[Connection] slaver disconnect " + connection.describe(), cause);
            // The slaver queue is suspended only once no slaver remains; the messages wait until a
            // new slaver resumes it.
            slaverConnections.remove(connection);
            if (slaverConnections.isEmpty()) {
                slaverQueue.suspend();
            }
            retryWaiting(connection);
            // A replacement slaver is opened at once when messages are still waiting.
            if (!slaverQueue.isEmpty()) {
                connect(Config._IO_TYPE, ConnectType.SLAVER);
            }
        }

        if (cause != null) {
            LogUploader.reportError("Disconnect", cause);
        }
    }

    /**
     * Clears the master and withdraws any device or token auth request in flight, cancelling their
     * timeouts without calling their replies, so the next master can start a fresh auth.
     */
    private void resetMaster() {
        logger.info("[Connection] reset master " + masterConnection);
        masterConnection = null;
        if (masterAuthRequest != null) {
            String id = masterAuthRequest.getId();
            pendingRequests.remove(id);
            timeoutRequests.remove(masterAuthRequest);
            masterQueue.remove(masterAuthRequest);
            TaskExecutor.Task timeout = masterAuthRequest.attr(TIMEOUT_TASK).get();
            if (timeout != null) {
                ioExecutor.removeRunnable(timeout);
            }
            logger.warn("[Connection] reset master connection, auth "
                            + masterAuthRequest.startLine() + " " + id);
            masterAuthRequest = null;
        }
        if (authingRequest != null) {
            String id = authingRequest.getId();
            pendingRequests.remove(id);
            timeoutRequests.remove(authingRequest);
            masterQueue.remove(authingRequest);
            TaskExecutor.Task timeout = authingRequest.attr(TIMEOUT_TASK).get();
            if (timeout != null) {
                ioExecutor.removeRunnable(timeout);
            }
            logger.warn("[Connection] reset master connection, auth "
                            + authingRequest.startLine() + " " + id);
            authingRequest = null;
        }
    }

    /**
     * Handles a connection that never connected: unsent work is queued again, the connection is
     * dropped from the connector and from its role, and the uri is marked failed unless the
     * network was unreachable.
     */
    public void onConnectFailed(Connection connection, Throwable cause) {
        connection.stats.finish(false);
        retryWaiting(connection);
        connector.remove(connection);
        if (connection == masterConnection) {
            // Listeners hear that the network is unavailable once incrementAttempts returns more
            // than 3; onConnected resets the count.
            if (networkState != null && networkState.incrementAttempts() > 3) {
                notifyUnavailable();
            }
            resetMaster();
            if (Config._KEEP_ALIVE || !(cause instanceof Connection.DestroyCloseException)) {
                keepAlive.ensureRunning();
            }
            notifyFailed(cause);
            logger.errorThrowable("[Connection] master connect failed " + connection.describe(), cause);
        } else if (connection == backupConnection) {
            logger.errorThrowable("[Connection] backup connect failed " + connection.describe(), cause);
            backupConnection = null;
        } else if (slaverConnections.remove(connection)) {
            logger.errorThrowable("[Connection] slaver connect failed " + connection.describe(), cause);
        } else {
            logger.errorThrowable("[Connection] may master connect failed " + connection.describe(), cause);
        }

        // A null cause, a null message, or any message without that text marks the uri failed, so
        // the schedule engine can choose another uri next time.
        if (cause == null || cause.getMessage() == null
                || !cause.getMessage().contains("Network is unreachable")) {
            scheduleEngine.markFailed(connection.getUri());
        }
        // Cancels the 60-second connect timeout from startConnect.
        TaskExecutor.Task t = connection.attr(TIMEOUT_TASK).get();
        if (t != null) {
            ioExecutor.removeRunnable(t);
        }

        if (cause != null) {
            LogUploader.reportError("ConnectFailed", cause);
        }
    }


    /**
     * Moves a dropped connection's unsent message and unanswered requests back into its role's
     * queue. Each resend increments the message id's counter, and a request whose counter passes
     * 5, or that has RETRY off, fails with NETWORK_BROKEN.
     */
    private synchronized void retryWaiting(Connection connection) {
        try {
            Message waitMessage = connection.getPending();
            if (waitMessage != null) {
                Request request = pendingRequests.remove(waitMessage.getId());
                if (request != null) {
                    // The counter is checked after increment: a request at 5 becomes 6 and fails,
                    // while one at 4 becomes 5 and is queued again.
                    int seq = request.getMessageID().increment();
                    if (seq > 5) {
                        logger.error("[Request] retry than 5 times , ignore");
                        failRequest(request, Constants.Status.NETWORK_BROKEN);
                        timeoutRequests.remove(request);
                    } else {
                        pendingRequests.put(waitMessage.getId(), request);
                        logger.info("[Request] request wait buffer "
                                + waitMessage.getMessageID());
                        if (connection.attr(CONNECT_TYPE).get() == ConnectType.MASTER) {
                            masterQueue.offer(waitMessage);
                        } else {
                            slaverQueue.offer(waitMessage);
                        }
                    }
                }
            }

            // With no unacknowledged ids there is nothing more to retry, so the pending-ack set is
            // left as it is.
            if (connection.getPendingAcks().isEmpty()) {
                return;
            }
            // Copied because the loop changes pendingRequests and the connection's ack map is
            // cleared afterwards.
            Set<String> sendOutMessage = new HashSet<String>(
                    connection.getPendingAcks().keySet());

            for (String id : sendOutMessage) {
                // Ids without a pending request were already answered or timed out and are
                // skipped.
                if (pendingRequests.isEmpty()) {
                    continue;
                }
                if (pendingRequests.containsKey(id)) {
                    Request request = pendingRequests.remove(id);
                    logger.info("[Request] retry none response request " + id + " " + connection.describe());
                    // A non-retryable request may already have reached the server, so it fails
                    // instead of being sent twice.
                    if (!request.booleanAttr(RETRY)) {
                        timeoutRequests.remove(request);
                        failRequest(request, Constants.Status.NETWORK_BROKEN);
                        continue;
                    }
                    int seq = request.getMessageID().increment();
                    if (seq > 5) {
                        logger.error("[Request] retry than 5 times , ignore");
                        timeoutRequests.remove(request);
                        failRequest(request, Constants.Status.NETWORK_BROKEN);
                    } else {
                        pendingRequests.put(request.getId(), request);
                        if (connection.attr(CONNECT_TYPE).get() == ConnectType.MASTER) {
                            masterQueue.offer(request);
                        } else {
                            slaverQueue.offer(request);
                        }
                    }
                }
            }
            connection.getPendingAcks().clear();
        } catch (Throwable e) {
            logger.errorThrowable("[Retrieve] error", e);
        }
    }

    /**
     * Logs one access line and reports the request and response byte counts to the given
     * listeners. A null list skips the listeners, which failRequest relies on for locally built
     * responses.
     */
    public void logAccess(Request request, Response response, List<NetworkListener> listeners) {
        int rh = request.intAttr(SIZE_OF_HEADER);
        int rb = request.intAttr(SIZE_OF_BODY);
        int resh = response.intAttr(SIZE_OF_HEADER);
        int resb = response.intAttr(SIZE_OF_BODY);
        // Round trip from pend time to end time: pended at 1000 and ended at 1350 gives 350 ms;
        // total sums all four sizes, e.g. 40 + 200 + 30 + 60 = 330.
        long rt = request.getEndTime() - request.getPendTime();
        int total = rb + rh + resb + resh;
        PerfLogger.logRequest(request.startLine(), rt, total, response.status().code);
        String cid = "-";
        Connection sendBy = request.attr(SEND_BY).get();
        if (sendBy != null) {
            cid = sendBy.getId();
        }
        logger.info(String.format("[Access] %s %s %s %s %s %s (%s %s %s %s)",
                cid, request.startLine(), request.getId(), response.startLine(), rt,
                total, rh, rb, resh, resb));
        if (listeners == null) {
            return;
        }
        for (NetworkListener l : listeners) {
            l.onRequest(rh + rb, resh + resb, request.startLine());
        }
    }

    /**
     * Answers a request locally with the given status: removes its pending entry and timeout,
     * builds a response, and delivers it to LWP for REMOTE requests or to its reply. Exceptions,
     * including from the reply, are only logged.
     */
    public void failRequest(Request request, Constants.Status status) {
        try {
            String id = request.getId();
            pendingRequests.remove(id);
            timeoutRequests.remove(request);
            TaskExecutor.Task timeout = request.attr(TIMEOUT_TASK).get();
            if (timeout != null) {
                ioExecutor.removeRunnable(timeout);
            }
            Response response = Response.response(request, status).build();
            request.setEndTime(SystemClock.elapsedRealtime());
            logAccess(request, response, null);
            if (request.booleanAttr(REMOTE)) {
                LWP.onRemoteMessage(response);
            } else {
                if (request.getReply() != null) {
                    request.getReply().on(response);
                }
            }
            if (request.hasAttr(SLAVER)) {
                switchToIdle();
            }
        } catch (Exception e) {
            logger.errorThrowable("[Request] local response error ", e);
        }
    }

    /**
     * Marks the connection connected and refreshes the network state. A master with an authed
     * session is reused with a ping and marked authed directly, and any other connection gets an
     * AuthTask.
     */
    public void onConnected(Connection connection) {
        connection.connected = true;

        String netType = null, netName = null;
        if (networkState != null) {
            netType = networkState.type.label;
            netName = networkState.name;
            networkState.resetAttempts();
        }
        logger.info("[Connection] network connected " + connection.describe());
        // A missing or disconnected network state is replaced by a fresh one, so the logged
        // network type and name reflect the link that just connected.
        if (netType == null || !networkState.connected) {
            networkState = ByteUtils.getNetworkState(null);
            netType = networkState.type.label;
            netName = networkState.name;
        }

        PerfLogger.logConnected(System.currentTimeMillis(), netType, netName, extension.vhost(),
                Config._PN);
        // The ping runs with RETRY off and only logs its status; it goes in the master queue,
        // which onAuthed resumes right after.
        if (connection.attr(CONNECT_TYPE).get() == ConnectType.MASTER
                && sessionState.isAuthed()) {
            Request ping = Request.request("/!", MessageID.newMid(),
                    (int) Config._REQUEST_TIMEOUT);
            ping.attr(RETRY).set(false);
            ping.setReply(new Reply<Response>() {
                public void on(Response response) {
                    logger.info("[Connection] session reuse ping response " + response.status().code);
                }
            });
            sendMessage(ping);
            onAuthed(connection);
        } else {
            submitAuth(connection, null);
        }
    }

    /**
     * Marks the connection ready and cancels its connect timeout. A master also authes the
     * session, resumes its queue, stops keep-alive and notifies listeners; an authed backup
     * becomes the master; others resume their queue.
     */
    public void onAuthed(Connection connection) {
        connection.stats.finish(true);
        connection.ready = true;
        if (connection == masterConnection) {
            sessionState.setAuthed(true);
            masterQueue.resume();
            keepAlive.stop();
            logger.warn("[Connection] master connected" + connection.describe());
            notifyConnected();
        } else if (connection == backupConnection) {
            // the backup takes over and the old master is closed
            if (masterConnection != null) {
                // The roles are swapped before the old master closes, so its onClosed sees it as
                // the backup: it retries its work and clears backupConnection instead of resetting
                // the master.
                Connection oldMaster = masterConnection;
                masterConnection = connection;
                backupConnection = oldMaster;

                logger.debug("[Connection] close old master " + oldMaster.describe());
                logger.debug("[Connection] new backup "
                        + backupConnection.describe());
                logger.debug("[Connection] new master "
                        + masterConnection.describe());
                oldMaster.close(Connection.DIE);
            } else {
                masterConnection = connection;
                backupConnection = null;
            }
            logger.warn("[Connection] new master connected"
                    + masterConnection.describe());
        } else {
            if (connection.attr(CONNECT_TYPE).get() == ConnectType.MASTER) {
                masterQueue.resume();
            } else {
                slaverQueue.resume();
                logger.warn("[Connection] slaver connected"
                        + connection.describe());
            }
        }

        // Success is credited to the uri so the schedule engine can prefer it.
        scheduleEngine.markSuccess(connection.getUri());
        TaskExecutor.Task t = connection.attr(TIMEOUT_TASK).get();
        if (t != null) {
            ioExecutor.removeRunnable(t);
        }
    }

    /**
     * The keep-alive flush only ensures the connections exist; it sends no ping.
     */
    public void flush() {
        ensureConnected();
    }

    public void addNetworkListener(NetworkListener listener) {
        networkListeners.add(listener);
    }

    /**
     * Listener callbacks run as tasks on ioExecutor, so callers holding locks do not call into
     * listeners directly.
     */
    private void notifyConnected() {
        ioExecutor.execute(new NotifyTask(NotifyType.CONNECTED, null));
    }

    private void notifyDisconnected(Throwable error) {
        ioExecutor.execute(new NotifyTask(NotifyType.DISCONNECTED, error));
    }

    private void notifyFailed(Throwable error) {
        ioExecutor.execute(new NotifyTask(NotifyType.FAILED, error));
    }

    private void notifyUnavailable() {
        ioExecutor.execute(new NotifyTask(NotifyType.UNAVAILABLE, null));
    }

    enum NotifyType {
        CONNECTED, DISCONNECTED, UNAVAILABLE, FAILED;
    }

    /**
     * Calls the matching method on every registered listener. Disconnect and failure causes are
     * wrapped in a new Exception, so listeners get a non-null exception even when the cause is
     * null.
     */
    class NotifyTask extends TaskExecutor.Task {
        NotifyType type;
        Throwable cause;

        NotifyTask(NotifyType t, Throwable e) {
            super("notify");
            cause = e;
            type = t;
        }

        public void run() {

            Iterator<NetworkListener> it = networkListeners.iterator();
            while (it.hasNext()) {
                NetworkListener l = it.next();
                switch (type) {
                    case CONNECTED:
                        l.onConnected();
                        break;
                    case DISCONNECTED:
                        l.onDisconnected(new Exception(cause));
                        break;
                    case UNAVAILABLE:
                        l.onNetworkUnavailable();
                        break;
                    case FAILED:
                        l.onConnectFailed(new Exception(cause));
                        break;
                }
            }
        }
    }
}
