/*
 * Connection map whose lookups create missing connections on demand: get with an unknown ServerID
 * builds a LoggerConnectionHolder, stores it and connects it, so sends through it reach the
 * logger.
 */
package io.vertx.core.eventbus.impl.clustered;

import io.vertx.core.net.impl.ServerID;

import java.util.concurrent.ConcurrentHashMap;

import net.evsavan.vertx.ClusteredMessageLogger;

public class ConnectionMap extends ConcurrentHashMap<ServerID, ConnectionHolder> {

    private final ClusteredEventBus eventBus;
    private final ClusteredMessageLogger logger;

    public ConnectionMap(ClusteredEventBus eventBus, ClusteredMessageLogger logger) {
        this.eventBus = eventBus;
        this.logger = logger;
    }

    @Override
    public ConnectionHolder get(Object key) {
        ConnectionHolder holder = super.get(key);
        if (holder == null && key instanceof ServerID) {
            ServerID serverID = (ServerID) key;
            holder = new LoggerConnectionHolder(eventBus, serverID, logger);
            // putIfAbsent settles races between threads looking up the same key: only the thread
            // that stored its holder connects it, and the others drop theirs and return the stored
            // one.
            ConnectionHolder prevHolder = putIfAbsent(serverID, holder);
            if (prevHolder != null) {
                holder = prevHolder;
            } else {
                holder.connect();
            }
        }
        return holder;
    }
}
