/*
 * Covers how PushDispatch and the command handlers route and answer pushes. Handlers are
 * registered in PushDispatch's shared static registry by exact path or regex. dispatch runs only
 * the exact-path handler when there is one, otherwise every handler whose pattern matches, and
 * answers 400 when nothing matches. Each request from push carries a Reply that puts acks into
 * replies. CommandHandler picks its handler by the "cmd" header, and ConfigCommandHandler parses
 * "name value" bodies into static Config fields, which the finally block restores.
 */
package com.selrovel.protocol.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.config.ConfigCommandHandler;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.thread.HandlerTaskExecutor;
import com.selrovel.protocol.util.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * How pushes find their handler and how commands are picked and parsed.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

    /**
     * Thread-safe, because handlers and replies may run on executor threads. calls records handler
     * names in the order they ran.
     */
    final List<String> calls = new CopyOnWriteArrayList<String>();
    final BlockingQueue<Response> replies = new LinkedBlockingQueue<Response>();

    /**
     * A null cmd leaves the "cmd" header off entirely, and a null body gives a null payload.
     */
    Request push(String url, String cmd, String body) {
        Request.Builder b = Request.request(url);
        if (cmd != null) {
            b.header("cmd", cmd);
        }
        Request request = b.payload(body == null ? null : body.getBytes()).build();
        request.setReply(new Reply<Response>() {
            public void on(Response response) {
                replies.add(response);
            }
        });
        return request;
    }

    /**
     * Each registered handler records its name and answers with the fixed status through the
     * callback.
     */
    void handle(String path, final String name, final Constants.Status answer) {
        PushDispatch.register(path, (request, callback) -> {
            calls.add(name);
            callback.apply(Response.response(request, answer).build());
        });
    }

    @Test
    public void exactPathWinsElseEveryMatchingPatternAnswersElse400() {
        handle("/rule/a/.*", "a-any", Constants.Status.OK);
        handle("/rule/a/x", "a-x", Constants.Status.OK);
        handle("/rule/.*/y", "any-y", Constants.Status.OK);
        handle("/rule/t", "trying", Constants.Status.TRYING);

        PushDispatch.dispatch(push("/rule/a/x", null, null));
        // "/rule/a/x" also matches "/rule/a/.*", yet only the exact-path handler runs.
        assertEquals(List.of("a-x"), calls);
        calls.clear();
        PushDispatch.dispatch(push("/rule/a/y", null, null));
        assertTrue(calls.contains("a-any") && calls.contains("any-y") && calls.size() == 2);
        // Three acks in total: one from the exact match, plus one from each of the two patterns
        // matching "/rule/a/y".
        assertEquals(3, replies.size());

        replies.clear();
        PushDispatch.dispatch(push("/rule/t", null, null));
        assertTrue(replies.isEmpty()); // interim answers are not acks
        // dispatch still returns true when no handler matches, and the 400 answer goes to the
        // request's reply.
        assertTrue(PushDispatch.dispatch(push("/rule/none", null, null)));
        assertEquals(400, replies.poll().status().code);
    }

    @Test
    public void commandsArePickedByCmdHeaderAndParseTheirArguments() throws Exception {
        // ByteUtils is bound to the application before the config handler stores "lwp_up_ver"
        // through it.
        ByteUtils.init(RuntimeEnvironment.getApplication());
        // The handler is registered statically by cmd name; its callback text becomes the response
        // payload.
        CommandHandler.register("rule", (data, callback) -> callback.apply("ran " + data));
        CommandHandler handler = new CommandHandler(new HandlerTaskExecutor());
        handler.apply(push("/c", "rule", "go"), r -> replies.add(r));
        // The handler runs on the HandlerTaskExecutor, so the test waits up to 5 seconds for the
        // answer.
        Response ran = replies.poll(5, TimeUnit.SECONDS);
        assertEquals(200, ran.status().code);
        assertEquals("ran go", new String(ran.payload()));
        // Without a cmd header no handler can be chosen, and the answer is 400.
        handler.apply(push("/c", null, "go"), r -> replies.add(r));
        assertEquals(400, replies.poll().status().code);

        ConfigCommandHandler config = new ConfigCommandHandler(null);
        try {
            config.doExecute("lwp_up_ver 4", calls::add);
            // "x" and "0" still report "execute done", but uploaderVersion stays 4 from the first
            // call.
            config.doExecute("lwp_up_ver x", calls::add);
            config.doExecute("lwp_up_ver 0", calls::add);
            // An empty body is refused with "required body command" instead of being executed.
            config.doExecute("", calls::add);
            assertEquals(List.of("lwp_up_ver 4 execute done", "lwp_up_ver x execute done",
                    "lwp_up_ver 0 execute done", "required body command"), calls);
            assertEquals(4, Config.uploaderVersion);
            assertEquals("4", ByteUtils.getString("lwp_up_ver"));

            config.doExecute("lwp_switch_sdk 2", calls::add);
            assertTrue(Config.sdkEnabled);
            // Value 2 turns the SDK on and 3 turns it off.
            config.doExecute("lwp_switch_sdk 3", calls::add);
            assertFalse(Config.sdkEnabled);
        } finally {
            // Config is static, so it is reset here to keep other tests unaffected.
            Config.uploaderVersion = 1;
            Config.sdkEnabled = true;
        }
    }
}
