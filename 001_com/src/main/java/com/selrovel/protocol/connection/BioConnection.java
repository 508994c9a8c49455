/*
 * Blocking-socket connection: open connects a new Socket to the base class's address within
 * Config.connectTimeout and keeps its streams. It then runs the handshake and registers with the
 * poller, which starts the read and write loops. Outgoing buffers go straight to the output
 * stream.
 */
package com.selrovel.protocol.connection;

import com.selrovel.protocol.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;

public class BioConnection extends Connection {

    Socket socket;

    InputStream input;

    OutputStream output;

    public BioConnection(ConnectionListener listener, ConnectionPoller bioPoll, Map<String, String> cacheHeaders, SessionContext sessionContext, Map<Integer, String> noAckPushMapping, Map<String, Integer> noAckRpcMapping) {
        super(IoType.BIO, listener, bioPoll, cacheHeaders, sessionContext, noAckPushMapping, noAckRpcMapping);
    }

    @Override
    public void open() throws IOException {
        socket = new Socket();
        socket.connect(address, Config.connectTimeout);
        input = socket.getInputStream();
        output = socket.getOutputStream();
        handshake();
        poller.register(this);
    }

    @Override
    protected void writeBuffer(ByteBuffer buffer) throws IOException {
        // The whole backing array is written, ignoring position and limit, so callers must pass an
        // array-backed buffer that the data fills exactly.
        output.write(buffer.array());
    }

    @Override
    protected void closeSocket() throws IOException {
        // The socket is null before open, so closing an unopened connection does nothing.
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    protected Socket getSocket() {
        return socket;
    }

    @Override
    public String toString() {
        return describe();
    }
}
