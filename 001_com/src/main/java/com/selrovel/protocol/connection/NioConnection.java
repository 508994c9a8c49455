/*
 * Implements Connection over a non-blocking SocketChannel watched by a selector-based poller. open
 * registers the channel and starts a connect. send stages a message and turns on write interest so
 * the selector reports the channel writable, and writeBuffer turns that interest off once the
 * bytes are out.
 */
package com.selrovel.protocol.connection;

import com.selrovel.protocol.Config;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Map;

public class NioConnection extends Connection {

    SocketChannel channel;

    public NioConnection(ConnectionListener listener,
                         ConnectionPoller nioPoll,
                         Map<String, String> cacheHeaders,
                         SessionContext sessionContext,
                         Map<Integer, String> noAckPushMapping,
                         Map<String, Integer> noAckRpcMapping) {
        super(IoType.NIO, listener, nioPoll, cacheHeaders, sessionContext, noAckPushMapping, noAckRpcMapping);
    }

    public void open() throws IOException {
        channel = SocketChannel.open();
        channel.configureBlocking(false);
        Socket socket = channel.socket();
        socket.setSoTimeout(Config.connectTimeout);
        // Registration precedes connect, which on a non-blocking channel returns without waiting,
        // so the connect's completion is observed through the poller.
        this.poller.register(this);
        channel.connect(address);
    }

    protected void closeSocket() throws IOException {
        channel.close();
    }

    @Override
    public void send(com.selrovel.protocol.core.Message message) throws IOException {
        super.send(message);
        // Runs only after super.send accepted the message, so a rejected send leaves interest
        // unchanged.
        updateInterest(selectionKey, SelectionKey.OP_WRITE, true);
    }

    /**
     * Returns whether interestOps changed. Example: ops 5 (READ|WRITE) with event WRITE and on
     * false clears bit 4, leaving 1. A cancelled key, as after close, yields false instead of
     * throwing.
     */
    final boolean updateInterest(SelectionKey selectionKey, int event, boolean on) {
        try {
            int ops = selectionKey.interestOps();
            boolean hasSet = ((ops & event) == event);
            boolean changed = on != hasSet;
            if (changed) {
                if (on) {
                    ops |= event;
                } else {
                    ops &= ~event;
                }
                selectionKey.interestOps(ops);
            }
            return changed;
        } catch (CancelledKeyException e) {
            return false;
        }
    }

    /**
     * send and writeBuffer use this key, so it must be set before either runs.
     */
    public void setSelectionKey(SelectionKey selectionKey) {
        this.selectionKey = selectionKey;
    }

    SelectionKey selectionKey;

    @Override
    protected void writeBuffer(ByteBuffer data) throws IOException {
        // A non-blocking write may take only part of data: write until none is left.
        // Write interest is turned off after every write.
        while (data.hasRemaining()) {
            channel.write(data);
        }
        updateInterest(selectionKey, SelectionKey.OP_WRITE, false);
    }

    @Override
    protected Socket getSocket() {
        return channel != null ? channel.socket() : null;
    }

    @Override
    public String toString() {
        return describe();
    }
}
