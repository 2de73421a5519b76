/*
 * Starts two clustered Vert.x nodes in one JVM, each with its own cluster manager and a known
 * event-bus port. It then checks that a request from the first node reaches a consumer on the
 * second. It also checks that the first node's ClusteredMessageLogger records that send, with
 * target, address and sender.
 */
package net.evsavan.vertx;

import static org.junit.Assert.assertEquals;

import io.vertx.core.VertxOptions;
import io.vertx.core.eventbus.EventBusOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.eventbus.impl.clustered.ClusteredMessage;
import io.vertx.core.eventbus.impl.clustered.ClusteredMessages;
import io.vertx.core.net.impl.ServerID;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.evsavan.vertx.cluster.Ignites;

import org.junit.Test;

public class ClusteredVertxTest {

    /**
     * Binding port 0 lets the OS pick a free port, but the socket closes before returning, so the
     * port is only likely to be free when the event bus binds it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static VertxClustered start(int port, ClusteredMessageLogger logger) throws Exception {
        // Both nodes use the same discovery list on loopback, so they find each other, and a fixed
        // event-bus port makes each node's ServerID predictable.
        VertxOptions options = new VertxOptions()
                .setClusterManager(Ignites.createClusterManager(Collections.singletonList("127.0.0.1:47500..47509")))
                .setEventBusOptions(new EventBusOptions().setHost("127.0.0.1").setPort(port));
        return Await.<VertxClustered>result(h -> VertxClustered.create(options, null, logger, h));
    }

    @Test
    public void sendsCrossTheClusterThroughTheLogger() throws Exception {
        // Copy-on-write lists because the logger runs on a Vert.x thread while the test thread
        // reads them.
        List<ServerID> targets = new CopyOnWriteArrayList<>();
        List<ClusteredMessage<?, ?>> messages = new CopyOnWriteArrayList<>();
        int firstPort = freePort();
        int secondPort = freePort();
        VertxClustered first = start(firstPort, (serverID, message) -> {
            targets.add(serverID);
            messages.add(message);
        });
        VertxClustered second = start(secondPort, null);
        try {
            MessageConsumer<String> consumer = second.getVertx().eventBus()
                    .consumer("cluster.echo", message -> message.reply("echo " + message.body()));
            // Waiting for the registration to complete keeps the request from going out before the
            // consumer is known across the cluster.
            Await.<Void>result(consumer::completionHandler);

            Message<String> reply = Await.<Message<String>>result(
                    h -> first.getVertx().eventBus().request("cluster.echo", "ping", h));

            assertEquals("echo ping", reply.body());
            // Only one send is logged: the reply comes from the second node, which has a null
            // logger.
            assertEquals(Collections.singletonList(new ServerID(secondPort, "127.0.0.1")), targets);
            assertEquals("cluster.echo", messages.get(0).address());
            assertEquals(new ServerID(firstPort, "127.0.0.1"), ClusteredMessages.getSender(messages.get(0)));
        } finally {
            // Closing in the finally block shuts both nodes down even when an assertion fails, in
            // reverse start order.
            Await.<Void>result(h -> second.getVertx().close(h));
            Await.<Void>result(h -> first.getVertx().close(h));
        }
    }
}
