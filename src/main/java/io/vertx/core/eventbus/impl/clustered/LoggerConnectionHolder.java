/*
 * Connection holder that hands each message it writes to the logger, with the target ServerID,
 * before the inherited write sends it.
 */
package io.vertx.core.eventbus.impl.clustered;

import io.vertx.core.net.impl.ServerID;

import net.evsavan.vertx.ClusteredMessageLogger;

class LoggerConnectionHolder extends ConnectionHolder {

    private final ServerID serverID;
    private final ClusteredMessageLogger logger;

    LoggerConnectionHolder(ClusteredEventBus eventBus, ServerID serverID, ClusteredMessageLogger logger) {
        super(eventBus, serverID, eventBus.options());
        this.serverID = serverID;
        this.logger = logger;
    }

    @Override
    void writeMessage(ClusteredMessage message) {
        // Logging comes first, so the logger sees the message even if the write then fails.
        logger.logSend(serverID, message);
        super.writeMessage(message);
    }
}
