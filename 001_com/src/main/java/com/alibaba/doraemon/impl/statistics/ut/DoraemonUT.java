/*
 * Keeps a static, process-wide queue of event lines. Each public recording method flattens its
 * arguments into text fields and passes them to commit, which puts the current user id in front
 * and appends the line under the sPending lock. forceUpload takes a snapshot of the queue, empties
 * it, then logs each line after the package name and app key. A line therefore carries the user id
 * from when it was committed but the app key from when it was flushed. uninit drops queued lines
 * without logging them.
 */
package com.alibaba.doraemon.impl.statistics.ut;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * User tracking: page, click, account and custom events are queued, each with the current
 * user id, until forceUpload writes them out to the log.
 */
public class DoraemonUT {

    private static final String TAG = "DoraemonUT";

    /**
     * Whether the analytics SDK that the online statistics call is on the class path.
     */
    public static boolean sHasUTPkg = hasClass("com.alibaba.mtl.appmonitor.AppMonitor");

    private static Context sContext;

    private static String sAppKey;

    private static String sUserId;

    private static final List<String> sPending = new ArrayList<String>();

    /**
     * Class.forName loads the class by name, and a missing class gives false; the check runs once,
     * when DoraemonUT's static fields are set up.
     */
    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    /**
     * Besides keeping the context and app key, init queues its own "init" line with the ttid,
     * environment and app key; the app secret is not stored.
     */
    public static void init(Application application, String ttid, int environment, String appKey, String appSecret) {
        sContext = application;
        sAppKey = appKey;
        commit("init", ttid, String.valueOf(environment), appKey);
    }

    public static void uninit() {
        synchronized (sPending) {
            sPending.clear();
        }
        sAppKey = null;
    }

    public static void setCurrentUserId(String userId) {
        sUserId = userId;
    }

    public static String getCurrentUserId() {
        return sUserId;
    }

    public static void commitPerfEvent(String page, int eventId, String arg1, String arg2, double value) {
        commit("perf", page, String.valueOf(eventId), arg1, arg2, String.valueOf(value));
    }

    public static void commitPerfEvent(String page, int eventId, String arg1, String arg2, double value, String[] args) {
        commit("perf", page, String.valueOf(eventId), arg1, arg2, String.valueOf(value), Arrays.toString(args));
    }

    public static void enterPage(String page) {
        commit("enterPage", page);
    }

    public static void enterPage(String page, String arg) {
        commit("enterPage", page, arg);
    }

    public static void leavePage(String page) {
        commit("leavePage", page);
    }

    public static void leavePage(String page, String arg) {
        commit("leavePage", page, arg);
    }

    public static void ctrlClicked(String control, String... args) {
        commit("ctrlClicked", control, Arrays.toString(args));
    }

    public static void itemClicked(String item, int position) {
        commit("itemClicked", item, String.valueOf(position));
    }

    /**
     * Unlike setCurrentUserId, this also queues a line, and that line already starts with the new
     * account as its user id.
     */
    public static void updateUserAccount(String account) {
        sUserId = account;
        commit("updateUserAccount", account);
    }

    public static void userRegister(String account) {
        commit("userRegister", account);
    }

    public static void commitEvent(int eventId, String arg1, String arg2) {
        commit("event", String.valueOf(eventId), arg1, arg2);
    }

    /**
     * Writes the queued events out and empties the queue.
     */
    public static void forceUpload() {
        List<String> events;
        synchronized (sPending) {
            // Copying under the lock and logging outside it keeps commit from waiting on Log
            // calls; events committed during the loop stay queued for the next flush.
            events = new ArrayList<String>(sPending);
            sPending.clear();
        }
        // With no context set, the package part is empty.
        String pkg = sContext == null ? "" : sContext.getPackageName();
        for (String event : events) {
            Log.i(TAG, pkg + " " + sAppKey + " " + event);
        }
    }

    private static void commit(String... fields) {
        // String.valueOf turns an unset user id into the text "null", so lines committed before
        // any user id is set start with "null".
        StringBuilder sb = new StringBuilder(String.valueOf(sUserId));
        for (String field : fields) {
            sb.append(' ').append(field);
        }
        synchronized (sPending) {
            sPending.add(sb.toString());
        }
    }
}
