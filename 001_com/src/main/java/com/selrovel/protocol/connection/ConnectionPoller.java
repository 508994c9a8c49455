/*
 * Contract for the IO loop that creates, registers, wakes and removes connections;
 * Connection.close calls remove, and NioConnection.open calls register.
 */
package com.selrovel.protocol.connection;

import java.io.IOException;
import java.util.Map;

public interface ConnectionPoller<T extends Connection> {

    void stopAll();

    void remove(T connection);

    void wakeUp();

    void register(T connection) throws IOException;

    void start() throws Exception;

    T create(Connection.ConnectionListener listener, Map<String, String> cacheHeaders, SessionContext sessionContext);
}
