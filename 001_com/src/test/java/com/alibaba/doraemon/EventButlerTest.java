/*
 * Exercises four channels of the event butler, all bound to one Robolectric activity: a proxied
 * listener, a global broadcast receiver, a local broadcast receiver and a message handler. send
 * pushes the same value through all four and drains the main looper. got returns what arrived,
 * sorted, and clears it. The single test takes the activity through resumed, stopped, restarted
 * and destroyed states, checking what is delivered, held back or dropped, while an event monitor
 * records cleared messages.
 */
package com.alibaba.doraemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.doraemon.eventbus.EventButler;
import com.alibaba.doraemon.impl.eventbus.EventMonitorTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventButlerTest {

    public interface Listener {
        void onEvent(String value);
    }

    /**
     * mGot collects deliveries from every channel, and mCleared collects what the monitor reports
     * as cleared.
     */
    private final List<String> mGot = new ArrayList<String>();
    private final List<String> mCleared = new ArrayList<String>();

    private Listener mListener;
    private Handler mHandler;
    private Application mApp;

    private void send(String value) {
        mListener.onEvent(value);
        mApp.sendBroadcast(new Intent("global").putExtra("v", value));
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent("local").putExtra("v", value));
        mHandler.obtainMessage(7, value).sendToTarget();
        // Idling the main looper runs the queued broadcasts and messages, so they are counted
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sorting removes any dependence on the order in which the channels deliver. Clearing means
     * each check sees only new events.
     */
    private List<String> got() {
        List<String> got = new ArrayList<String>(mGot);
        Collections.sort(got);
        mGot.clear();
        return got;
    }

    @Test
    public void eventsWaitWhileStoppedAndTheLastPerKeyIsReplayedOnResume() {
        mApp = RuntimeEnvironment.getApplication();
        Doraemon.init(mApp);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        EventButler butler = (EventButler) Doraemon.getArtifact("EVENTBUTLER");
        // send calls the returned proxy, not the lambda, so delivery follows the activity's state.
        mListener = butler.newCallback((Listener) v -> mGot.add("call " + v), Listener.class, activity);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mGot.add(intent.getAction() + " " + intent.getStringExtra("v"));
            }
        };
        butler.registerReceiver(receiver, activity, new IntentFilter("global"));
        butler.registerLocalReceiver(receiver, activity, new IntentFilter("local"));
        mHandler = butler.newHandler(msg -> mGot.add("msg " + msg.what + " " + msg.obj), activity, null);
        EventMonitorTask monitor = new EventMonitorTask() {
            public void onEventStart(Object event) { }
            public void onBeforeEventExecute(Object event) { }
            public void onAfterEventExecute(Object event) { }
            // Only onEventClear records anything, and it casts the event to Message, so the
            // expected cleared entries are handler messages.
            public void onEventClear(Object event) { mCleared.add(((Message) event).what + " " + ((Message) event).obj); }
        };
        butler.registerEventMonitor(monitor);

        send("a");
        // While the activity is resumed, every channel delivers at once.
        assertEquals(Arrays.asList("call a", "global a", "local a", "msg 7 a"), got());

        // While stopped, b and c are held back. On resume only the last value, c, arrives on each
        // channel.
        controller.pause().stop();
        send("b");
        send("c");
        assertTrue(mGot.isEmpty());
        controller.restart().resume();
        assertEquals(Arrays.asList("call c", "global c", "local c", "msg 7 c"), got());

        controller.pause().stop();
        // d is queued and "late" is broadcast locally while the activity is stopped. Destroying
        // the activity must drop both and report d to the monitor as cleared, and e, sent after
        // destroy, must reach nothing.
        mHandler.obtainMessage(7, "d").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent("local").putExtra("v", "late"));
        controller.destroy();
        send("e");
        butler.unregisterEventMonitor(monitor);
        assertTrue(mGot.toString(), mGot.isEmpty());
        assertEquals(Arrays.asList("7 d"), mCleared);
    }
}
