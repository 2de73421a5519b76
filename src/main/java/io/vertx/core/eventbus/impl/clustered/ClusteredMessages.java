/*
 * Static helper that returns a clustered message's sender ServerID; the class cannot be
 * instantiated.
 */
package io.vertx.core.eventbus.impl.clustered;

import io.vertx.core.net.impl.ServerID;

public final class ClusteredMessages {

    private ClusteredMessages() {
    }
    
    public static ServerID getSender(ClusteredMessage message) {
        return message.getSender();
    }
    
}
