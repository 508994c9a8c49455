/*
 * Routes a request to the commands registered under the value of its "cmd" header. register fills
 * one static map from key to a list of commands, so every handler instance shares the same
 * registrations. apply turns the payload into a string and answers BAD_REQUEST when no command is
 * registered for the key. Otherwise it submits each command as its own task on the I/O executor,
 * and each command's result becomes a separate OK response carrying the result bytes.
 */
package com.selrovel.protocol.push;

import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;
import com.selrovel.protocol.thread.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandHandler implements Receive<Request, Response> {

    public interface Command {
        void doExecute(String data, Callback<String> callback);
    }

    private static Map<String, List<Command>> commandMap = new HashMap<String, List<Command>>();

    /**
     * Appends rather than replaces, so registering two commands under one key runs both for a
     * single request, and adding the same object twice runs it twice.
     */
    public static void register(String key, Command command) {
        List<Command> list = commandMap.get(key);
        if (list == null) {
            list = new ArrayList<Command>();
            commandMap.put(key, list);
        }
        list.add(command);
    }

    public CommandHandler(TaskExecutor ioExecutor) {
        this.ioExecutor = ioExecutor;
    }

    TaskExecutor ioExecutor;

    @Override
    public void apply(final Request request, final Callback<Response> callback) {
        final String key = request.header("cmd");
        final String data;
        if (request.payload() != null) {
            // Decoded with the platform default charset; a missing payload becomes an empty
            // string, so commands never receive null data.
            data = new String(request.payload());
        } else {
            data = "";
        }
        final List<Command> list = commandMap.get(key);
        if (list == null) {
            callback.apply(Response.response(request, Constants.Status.BAD_REQUEST).build());
            return;
        }
        final Callback<String> cb = new Callback<String>() {
            @Override
            public void apply(String result) {
                Response response = Response.response(request, Constants.Status.OK).build();
                // The command must pass a non-null result, since its bytes are read here.
                response.payload(result.getBytes());
                callback.apply(response);
            }
        };
        // The commands run in parallel on the executor, so their responses can reach the callback
        // in any order.
        for (final Command command : list) {
            ioExecutor.execute(new TaskExecutor.Task(key) {
                @Override
                public void run() {
                    command.doExecute(data, cb);
                }
            });
        }
    }
}
