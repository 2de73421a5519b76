/*
 * Callback that receives a clustered message together with the ServerID it is sent to.
 */
package net.evsavan.vertx;

import io.vertx.core.eventbus.impl.clustered.ClusteredMessage;
import io.vertx.core.net.impl.ServerID;

public interface ClusteredMessageLogger {
    
    void logSend(ServerID serverID, ClusteredMessage<?, ?> message);
    
}
