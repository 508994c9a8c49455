/*
 * Runs non-blocking socket I/O for a set of connections on one selector. start opens the selector
 * and schedules a repeating task. Each pass of that task first gives each registered connection at
 * most one outgoing message from the callback, then waits for ready keys and handles connect,
 * write and read events. Connections come from create or newConnection, join through register with
 * connect interest, and leave through unregister. register needs the selector, which only start
 * creates. stopAll closes the selector, so the next pass fails and calls stop; a failure on one
 * key cancels that key and closes its connection on a separate executor task.
 */
package com.selrovel.protocol.connection;

import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.Messages;
import com.selrovel.protocol.thread.TaskExecutor;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NioConnector implements ConnectionPoller {
    Selector selector;
    TaskExecutor ioExecutor;
    Connection.ConnectionCallback pollable;
    /**
     * flushOutgoing iterates this list on the worker thread, and unregister removes entries while
     * holding its lock.
     */
    final List<Connection> connections;
    /**
     * Upper bound, in milliseconds, for how long one pass waits in select when nothing is ready.
     */
    long timeout = 1000;

    /**
     * Both mappings are passed unchanged to every NioConnection created here.
     */
    private Map<Integer, String> noAckPushMapping;
    private Map<String, Integer> noAckRpcMapping;

    public NioConnector(TaskExecutor ioExecutor, Connection.ConnectionCallback pollable, Map<Integer, String> noAckPushMapping, Map<String, Integer> noAckRpcMapping) {
        this.pollable = pollable;
        this.ioExecutor = ioExecutor;
        this.connections = new ArrayList<Connection>();
        this.noAckPushMapping = noAckPushMapping;
        this.noAckRpcMapping = noAckRpcMapping;
    }

    @Override
    public void start() throws Exception {
        selector = Selector.open();
        TaskExecutor.Task nio = new TaskExecutor.Task("nio-worker") {
            @Override
            public void run() {
                try {
                    // Outgoing messages are handed out before waiting, so one pass sends at most
                    // one message per connection and then blocks for up to timeout ms unless
                    // woken.
                    flushOutgoing(0);
                    select(timeout);
                } catch (IOException | ClosedSelectorException e) {
                    // also once stopAll closed the selector
                    stop();
                }

            }
        };
        ioExecutor.scheduleRepeating(nio);
    }

    public NioConnection newConnection(Connection.ConnectionListener listener, Map<String, String> cacheHeaders, SessionContext sessionContext) {
        return new NioConnection(listener, this, cacheHeaders, sessionContext, noAckPushMapping, noAckRpcMapping);
    }

    @Override
    public void wakeUp() {
        // Interrupting a blocked select makes the loop reach flushOutgoing again without waiting
        // out the timeout.
        pollable.wakeUpQueues();
        selector.wakeup();
    }

    /**
     * For each connection, asks the callback for one message; null or Messages.NONE means there is
     * nothing to send. markSent runs only after send returns, and an IOException hands the message
     * back through putBack so it is not lost.
     */
    private void flushOutgoing(long timeout) {
        for (Connection connection : connections) {
            Message out = pollable.newMessage(connection, timeout);
            if (out != null && out != Messages.NONE) {
                try {
                    connection.send(out);
                    pollable.markSent(out, connection);
                } catch (IOException error) {
                    pollable.putBack(connection, out);
                }
            }
        }
    }

    /**
     * The connection is attached to its key, which lets connectionOf recover it from any selected
     * key; the initial interest is connect only.
     */
    public void register(NioConnection connection) throws IOException {
        connections.add(connection);
        connection.channel.register(selector,
                SelectionKey.OP_CONNECT,
                connection);
    }

    public void unregister(NioConnection connection) {
        synchronized (connections) {
            connections.remove(connection);
        }
    }

    @Override
    public void stopAll() {
        try {
            selector.close();
        } catch (IOException ignored) {
        }
    }

    private void select(long timeout) throws IOException {
        // selectNow returns at once when keys are already ready, and only if it finds none does
        // select block for up to timeout ms; zero from both ends the pass.
        if (selector.selectNow() == 0 &&
                selector.select(timeout) == 0) {
            return;
        }

        Set<SelectionKey> set = selector.selectedKeys();
        Iterator<SelectionKey> it = set.iterator();

        while (it.hasNext()) {

            SelectionKey key = null;
            try {
                key = it.next();
                // The selector never clears its selected-key set, so removing the key here keeps
                // it from being handled again on the next pass.
                it.remove();
                if (!key.isValid()) {
                    continue;
                }

                NioConnection connection = connectionOf(key);
                if (key.isWritable()) {
                    connection.flush();
                    // nothing left to write: drop the write interest so the reads below are seen
                    if (connection.getPending() == null) {
                        // Pending data stays on the write interest until it drains, after which
                        // the interest is cleared.
                        connection.updateInterest(key, SelectionKey.OP_WRITE, false);
                    }
                }
                // Because of the else, a connect event is examined only when no read is ready on
                // the same key.
                if (key.isReadable()) {
                    readKey(key);
                } else if (key.isConnectable()) {
                    SocketChannel sc = (SocketChannel) key.channel();
                    sc.configureBlocking(false);
                    connection.setSelectionKey(key);
                    // If finishConnect is not done yet, the key keeps connect interest and is
                    // retried on a later pass. Once done, connect (8) is swapped for write (4) and
                    // read (1): interest 8 becomes (8 & ~8) | 4 | 1 = 5, and the handshake starts.
                    if (sc.finishConnect()) {
                        key.interestOps((key.interestOps()
                                & ~SelectionKey.OP_CONNECT)
                                | SelectionKey.OP_WRITE
                                | SelectionKey.OP_READ);
                        connection.handshake();
                    }
                }
            } catch (final Exception error) {
                // Any exception for one key cancels that key and closes its connection on the
                // executor, outside this loop; the remaining selected keys in this pass are still
                // handled.
                if (null != key) {
                    try {
                        key.cancel();
                        final Connection connection = (Connection) key.attachment();
                        ioExecutor.execute(new TaskExecutor.Task("close-connection") {
                            @Override
                            public void run() {
                                connection.close(error);
                            }
                        });
                    } catch (Exception ignored) {

                    }
                }
            }
        }
    }

    /**
     * One 4096-byte buffer shared by all reads on the worker thread; bytes the connection does not
     * consume stay in it for the next read.
     */
    ByteBuffer readBuffer = ByteBuffer.allocate(4096);

    private void readKey(SelectionKey key) throws IOException {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        // Reads until the channel has nothing more or the buffer has no room, both of which return
        // 0. End of stream raises EOFException, which select turns into closing the connection.
        while (true) {
            int count = socketChannel.read(readBuffer);

            if (count == 0) {
                return;
            } else if (count == -1) {
                throw new EOFException();
            }

            // flip exposes the bytes read so far to receive, and compact then moves any unconsumed
            // bytes to the front so a partial message carries over.
            readBuffer.flip();
            connectionOf(key).receive(readBuffer);
            readBuffer.compact();
        }
    }

    private NioConnection connectionOf(SelectionKey key) {
        return (NioConnection) key.attachment();
    }

    @Override
    public Connection create(Connection.ConnectionListener listener, Map cacheHeaders, SessionContext sessionContext) {
        return newConnection(listener, cacheHeaders, sessionContext);
    }

    @Override
    public void remove(Connection connection) {
        unregister((NioConnection) connection);
    }

    @Override
    public void register(Connection connection) throws IOException {
        register((NioConnection) connection);
    }
}
