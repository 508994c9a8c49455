/*
 * Drives each blocking connection with two repeating tasks on the shared IO executor. The read
 * task blocks on the input stream and hands each chunk to receive. The write task takes one queued
 * message from the ConnectionCallback, sends it, marks it sent and flushes. Both tasks are stored
 * as connection attributes so remove and stopAll can stop them. A failure in either stops that
 * task and schedules connection.close on the executor.
 */
package com.selrovel.protocol.connection;

import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.Messages;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.Loggers;
import com.selrovel.protocol.thread.TaskExecutor;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BioPoller implements ConnectionPoller<BioConnection> {

    Logger logger = Loggers.getLogger();

    /**
     * Connections registered and not yet removed or cleared by stopAll.
     */
    List<Connection> connections;

    Connection.ConnectionCallback pollAble;

    TaskExecutor ioExecutor;

    private Map<Integer, String> noAckPushMapping;

    private Map<String, Integer> noAckRpcMapping;

    /**
     * The two mappings are handed unchanged to every connection made by create.
     */
    public BioPoller(TaskExecutor ioExecutor, Connection.ConnectionCallback pollAble, Map<Integer, String> noAckPushMapping
            , Map<String, Integer> noAckRpcMapping) {
        this.ioExecutor = ioExecutor;
        this.pollAble = pollAble;
        connections = new ArrayList<>();
        this.noAckPushMapping = noAckPushMapping;
        this.noAckRpcMapping = noAckRpcMapping;
    }

    @Override
    public BioConnection create(Connection.ConnectionListener listener, Map<String, String> cacheHeaders, SessionContext sessionContext) {
        return new BioConnection(listener, this, cacheHeaders, sessionContext, noAckPushMapping, noAckRpcMapping);
    }

    @Override
    public void register(final BioConnection connection) {
        logger.info("[io] register connection " + connection);
        TaskExecutor.Task read = new TaskExecutor.Task("bio-read", 0, true) {
            @Override
            public void run() {
                try {
                    logger.info("[io] loop write read " + connection);
                    // A new 4096-byte buffer is used on each run; only the bytes read are wrapped,
                    // so a 10-byte read passes a 10-byte view to receive.
                    byte[] buffer = new byte[4096];
                    int len = connection.input.read(buffer);
                    // End of stream is turned into an exception so it takes the same
                    // stop-and-close path as a read error.
                    if(len==-1) {
                        throw new EOFException();
                    }
                    connection.receive(ByteBuffer.wrap(buffer,0,len));
                } catch (final Exception e) {
                    // The task is stopped first so the loop does not read again, and close runs as
                    // a separate executor task.
                    stop();
                    ioExecutor.execute(new TaskExecutor.Task("close-connection") {
                        @Override
                        public void run() {
                            connection.close(e);
                        }
                    });
                }
            }
        };
        TaskExecutor.Task write = new TaskExecutor.Task("bio-write", 0, true) {
            @Override
            public void run() {
                try {
                    logger.info("[io] loop write run " + connection);
                    // The message is fetched before the closed check so a message taken from a
                    // closed connection is returned through putBack.
                    Message out = pollAble.newMessage(connection, -1);
                    if (connection.closed) {
                        logger.info("[io] connection close " + connection);
                        stop();
                        // The NONE sentinel and null are never put back; only real messages return
                        // to the queue.
                        if (out != null && out != Messages.NONE) {
                            pollAble.putBack(connection, out);
                        }
                        return;
                    }
                    if (out != null && out != Messages.NONE) {
                        logger.info("[io] connection for loop " + connection);
                        // Retries the same message. A NotConnectedException returns it to the
                        // queue and sets the task's delay to 1000 before returning. Any other
                        // IOException is logged and followed by a flush before another try.
                        // Success resets delay to 0.
                        while (true) {
                            try {
                                connection.send(out);
                                pollAble.markSent(out, connection);
                                delay = 0;
                                break;
                            } catch (IOException e) {
                                if (e instanceof Connection.NotConnectedException) {
                                    pollAble.putBack(connection, out);
                                    delay = 1000;
                                    return;
                                } else {
                                    logger.errorThrowable("[IO] write data error", e);
                                    connection.flush();
                                }
                            }
                        }
                    }
                    // Runs after a send and also when no message was waiting.
                    connection.flush();
                } catch (final Exception e) {
                    stop();
                    ioExecutor.execute(new TaskExecutor.Task("close-connection") {
                        @Override
                        public void run() {
                            connection.close(e);
                        }
                    });
                }
            }
        };
        // Stored so cancelTasks can find the tasks from the connection alone.
        connection.attr(Attributes.CONNECTION_READ_TASK).set(read);
        connection.attr(Attributes.CONNECTION_WRITE_TASK).set(write);

        ioExecutor.scheduleRepeating(read);
        ioExecutor.scheduleRepeating(write);
        connections.add(connection);
    }

    @Override
    public void remove(final BioConnection connection) {
        // Tasks are stopped only when the connection was still listed, so a second remove does
        // nothing.
        if (connections.remove(connection)) {
            cancelTasks(connection);
        }
    }

    private void cancelTasks(Connection connection) {
        TaskExecutor.Task read = connection.attr(Attributes.CONNECTION_READ_TASK).get();
        if (read != null) {
            read.stop();
        }
        TaskExecutor.Task write = connection.attr(Attributes.CONNECTION_WRITE_TASK).get();
        if (write != null) {
            write.stop();
        }
    }

    /**
     * Nothing to start here: each connection's loops begin in register.
     */
    @Override
    public void start() {
    }

    @Override
    public void wakeUp() {
        pollAble.wakeUpQueues();
    }

    @Override
    public void stopAll() {
        // Stops every loop and forgets the connections without closing them.
        for (Connection connection : connections) {
            cancelTasks(connection);
        }
        connections.clear();
    }
}
