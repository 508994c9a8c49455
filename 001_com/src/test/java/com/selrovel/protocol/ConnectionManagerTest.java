/*
 * Drives ConnectionManager with an executor that only collects the tasks posted to it, so timeouts
 * fire only when a test runs them by hand. send attaches a reply that records each Response and
 * then passes the request to the manager. onMessage feeds responses in as if they came from a
 * connection. One test checks that only a response carrying the request's id is delivered, and
 * only once. The other runs the pending tasks to time out a request that was never sent, then
 * checks that its late response is dropped.
 */
package com.selrovel.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selrovel.protocol.android.LwpTest;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.connection.BioConnection;
import com.selrovel.protocol.connection.Connection;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.schedule.ScheduleEngine;
import com.selrovel.protocol.schedule.VipServerCache;
import com.selrovel.protocol.thread.TaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules of matching replies to requests and of timing requests out, with the executor run by
 * hand.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    /**
     * Both immediate and delayed runnables are just appended to the list, and the delay is
     * ignored. Removing a task takes it off the list, so the list shows what is still pending.
     */
    static class ManualExecutor extends TaskExecutor {
        final List<Runnable> posted = new ArrayList<Runnable>();

        protected void postRunnable(Runnable runnable) {
            posted.add(runnable);
        }

        protected void postRunnableDelayed(Runnable runnable, long delayMS) {
            posted.add(runnable);
        }

        public void removeRunnable(Runnable task) {
            posted.remove(task);
        }
    }

    /**
     * The same executor serves both the manager and the VIP server cache.
     */
    final ManualExecutor executor = new ManualExecutor();
    final LwpTest.TestExtension extension = new LwpTest.TestExtension();
    final ConnectionManager manager = new ConnectionManager(executor, extension,
            new ScheduleEngine(new VipServerCache(executor, extension)));
    /**
     * A connection built only with the manager; it serves as the source that onMessage is given.
     */
    final Connection connection = new BioConnection(manager, null, null, null, null, null);
    final List<Response> replies = new ArrayList<Response>();

    Request send(Request request) {
        request.setReply(new Reply<Response>() {
            public void on(Response response) {
                replies.add(response);
            }
        });
        manager.sendMessage(request);
        return request;
    }

    @Test
    public void repliesOnlyToTheResponseWithTheRequestsMid() {
        Request request = send(Request.newRequest("/x"));
        // A response with a different id gets no reply.
        manager.onMessage(connection, new Response(200, new MessageID("other", 0)));
        assertEquals(0, replies.size());
        // Built from the request's own id.
        Response response = new Response(200, new MessageID(request.getMessageID().getId(), 0));
        manager.onMessage(connection, response);
        // Delivered twice, but the second copy finds no waiting request, so replies stays at 1.
        manager.onMessage(connection, response);
        assertEquals(1, replies.size());
        // Once the request is answered, no task is left pending in the executor.
        assertEquals(0, executor.posted.size());
    }

    @Test
    public void timesOutUnsentRequestOnceAndDropsItsLateResponse() {
        // Asks for a 60 s timeout, but the assertion below shows the request ends up with the
        // Wi-Fi timeout from Config.
        Request request = Request.request("/y", 60000);
        // RETRY is set false before sending, and the test expects exactly one reply from the
        // timeout.
        request.attr(Attributes.RETRY).set(false);
        send(request);
        assertEquals(Config._REQUEST_TIMEOUT_FOR_WIFI, request.getTimeout());
        // Runs a copy of the list, because a task may remove itself from the list or post new
        // tasks while it runs.
        for (Runnable task : new ArrayList<Runnable>(executor.posted)) {
            task.run();
        }
        assertEquals(1, replies.size());
        // The reply is a 408 made locally, since nothing was sent.
        assertEquals(408, replies.get(0).status().code);
        // The request is no longer waiting in masterQueue, so it will not be sent later.
        assertFalse(manager.masterQueue.remove(request));
        // A 200 that arrives after the timeout, with the request's own id, is not delivered.
        manager.onMessage(connection, new Response(200, request.getMessageID()));
        assertEquals(1, replies.size());
    }
}
