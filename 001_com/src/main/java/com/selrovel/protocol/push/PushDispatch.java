/*
 * Sends an incoming request to a handler registered for its path. register stores each handler
 * twice: once under the exact path string and once under that path compiled as a regular
 * expression. dispatch tries an exact match on the request URL first. Only when that fails does it
 * run every pattern that fully matches, so one URL can reach several handlers. All responses pass
 * through one callback, which sends them to the remote agent when the request carries the REMOTE
 * attribute and otherwise to the request's reply.
 */
package com.selrovel.protocol.push;

import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.android.agent.RemoteAgent;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class PushDispatch {

    private static Map<Pattern, Receive<Request, Response>> handlers = new HashMap<Pattern, Receive<Request, Response>>();

    private static Map<String, Receive<Request, Response>> pathHandlers = new HashMap<String, Receive<Request, Response>>();

    static RemoteAgent remoteAgent;

    public static void register(String path, Receive<Request, Response> handler) {
        // Pattern keys compare by identity, so registering the same path again adds a second
        // pattern entry, while the exact-path entry is replaced.
        handlers.put(Pattern.compile(path), handler);
        pathHandlers.put(path, handler);
    }

    public static void setRemoteAgent(RemoteAgent remoteAgent) {
        PushDispatch.remoteAgent = remoteAgent;
    }

    public static void clear() {
        handlers.clear();
        pathHandlers.clear();
    }

    public static boolean dispatch(final Request request) {
        String uri = request.url();
        boolean isDispatch = false;

        Callback<Response> callback = new Callback<Response>() {
            @Override
            public void apply(Response response) {
                if (request.booleanAttr(Attributes.REMOTE, false)) {
                    remoteAgent.sendResponse(response);
                } else {
                    // Responses whose start line is below 200 are not passed to the local reply.
                    if (response.startLine() >= 200) {
                        request.getReply().on(response);
                    }
                }
            }
        };

        Receive<Request, Response> pathHandler = pathHandlers.get(uri);
        if (pathHandler != null) {
            pathHandler.apply(request, callback);
            return true;
        } else {
            for(Pattern pattern : handlers.keySet()) {
                // matches() requires the whole URL to match, so a pattern "/a" does not catch
                // "/a/b".
                if (pattern.matcher(uri).matches()) {
                    isDispatch = true;
                    handlers.get(pattern).apply(request, callback);
                }
            }
            // With no matching handler, a local BAD_REQUEST answer is sent only when LWP.remote is
            // false.
            if (!isDispatch && !LWP.remote) {
                callback.apply(Response.response(request, Constants.Status.BAD_REQUEST).build());
            }
            // Returns false only when nothing matched and LWP.remote is set, which leaves the
            // request unanswered here.
            return isDispatch || !LWP.remote;
        }

    }
}
