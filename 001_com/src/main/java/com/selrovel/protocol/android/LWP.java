package com.selrovel.protocol.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.ConnectionManager;
import com.selrovel.protocol.config.ConfigCommandHandler;
import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.log.FileLogManager;
import com.selrovel.protocol.log.LogUploader;
import com.selrovel.protocol.log.Loggers;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.push.PushDispatch;
import com.selrovel.protocol.schedule.ScheduleEngine;
import com.selrovel.protocol.schedule.VipServerCache;
import com.selrovel.protocol.thread.HandlerTaskExecutor;
import com.selrovel.protocol.thread.TaskExecutor;
import com.selrovel.protocol.util.ByteUtils;

import java.io.File;

/**
 * The long connection of the app: start() sets it going, the other members use it.
 */
public final class LWP {

    /**
     * Server pushes with this URI carry commands, selected by their "cmd" header: "config",
     * "vip", "log".
     */
    public static final String COMMAND_URI = "/lwp/cmd";

    /**
     * How often the connection is checked and the heartbeat is due.
     */
    public static final long MAINTAIN_INTERVAL = 60 * 1000L;

    /**
     * Pushes are handed to another process; nothing in this SDK sets it.
     */
    public static volatile boolean remote = false;

    /**
     * Assigned near the end of start. It stays null before start, and also when the SDK is
     * switched off, so the static methods below throw NullPointerException then.
     */
    static ConnectionManager sManager;

    private LWP() {
    }

    /**
     * Creates the connection with the app's Extension and connects; later calls do nothing, and
     * so does a call after the server switched the SDK off.
     */
    public static synchronized void start(Context context, Extension extension) {
        if (sManager != null) {
            return;
        }
        // The application context is used so that the receiver and file paths do not depend on the
        // caller's Activity.
        Context app = context.getApplicationContext();
        ByteUtils.init(app);
        if (app instanceof Application) {
            Foreground.init((Application) app);
        }
        Loggers.init(new File(app.getFilesDir(), "lwp"));
        // The stored config is loaded before anything else, so that it can switch the SDK off
        // before a connection exists.
        ConfigCommandHandler configHandler = new ConfigCommandHandler(null);
        configHandler.loadConfig();
        // Returns with sManager still null, so a later start loads the config again and may
        // proceed.
        if (!Config.sdkEnabled) {
            return;
        }
        Config.VHOST = extension.vhost();
        TaskExecutor executor = new HandlerTaskExecutor();
        LogUploader.setExecutor(executor);
        VipServerCache vipServerCache = new VipServerCache(executor, extension);
        final ConnectionManager manager = new ConnectionManager(executor, extension, new ScheduleEngine(vipServerCache));
        final FileLogManager fileLogManager = new FileLogManager(executor, manager);
        fileLogManager.addLogger(Loggers.getLogger());
        fileLogManager.addLogger(Loggers.getPerfLogger());
        CommandHandler.register("config", configHandler);
        CommandHandler.register("vip", vipServerCache);
        CommandHandler.register("log", fileLogManager);
        PushDispatch.register(COMMAND_URI, new CommandHandler(executor));
        // From here on, further start calls return at once.
        sManager = manager;
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                manager.onNetworkChanged(ByteUtils.getNetworkState(c));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The first check runs now. The repeating task then runs every MAINTAIN_INTERVAL (60 s)
        // and also flushes the log files.
        manager.maintain();
        executor.scheduleRepeating(new TaskExecutor.Task("maintain", MAINTAIN_INTERVAL) {
            public void run() {
                manager.maintain();
                fileLogManager.flush();
            }
        });
    }

    /**
     * Tells the listener about the master connection and the traffic of each request.
     */
    public static void addNetworkListener(NetworkListener listener) {
        sManager.addNetworkListener(listener);
    }

    /**
     * Sends a request; the reply gets the server's response, or a local one (408 timeout, 600
     * network broken).
     */
    public static void ask(Request request, Reply<Response> reply) {
        // The reply is attached before queueing, so it is in place whenever the response comes.
        request.setReply(reply);
        sManager.sendMessage(request);
        sManager.flush();
    }

    /**
     * Authenticates the connection with a new user token.
     */
    public static void tokenChanged(String token, Reply<Response> reply) {
        sManager.flush();
        sManager.auth(token, reply);
    }

    /**
     * Drops the token, the queued and pending messages, and reconnects without a user.
     */
    public static void logout() {
        sManager.stop();
    }

    /**
     * Only reached in remote mode, which nothing turns on: the message is dropped.
     */
    public static void onRemoteMessage(Message message) {
        Loggers.getLogger().warn("[LWP] no remote process for " + message.startLine());
    }
}
