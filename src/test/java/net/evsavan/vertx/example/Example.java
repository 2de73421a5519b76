/*
 * Runs a demo of two clustered nodes in one JVM, started one after another through nested
 * callbacks. A service node with a Guice factory deploys ShopVerticle, whose agent exposes its
 * @Address methods on the event bus. A gateway node with a printing ClusteredMessageLogger then
 * serves HTTP on loopback through GatewayHandler. Each step's handler passes through orExit, so a
 * failure prints its stack trace and exits before later steps run.
 */
package net.evsavan.vertx.example;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.eventbus.impl.clustered.ClusteredMessages;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.ext.web.Router;

import java.util.Collections;
import java.util.List;

import net.evsavan.vertx.ClusteredMessageLogger;
import net.evsavan.vertx.Deployment;
import net.evsavan.vertx.GuiceVerticle;
import net.evsavan.vertx.GuiceVerticleFactory;
import net.evsavan.vertx.VertxClustered;
import net.evsavan.vertx.cluster.Ignites;
import net.evsavan.vertx.support.Address;
import net.evsavan.vertx.support.AddressVerticleAgent;
import net.evsavan.vertx.support.GatewayHandler;
import net.evsavan.vertx.support.Param;

/**
 * Two clustered nodes in one JVM: a service node serving a Guice-injected {@code @Address} verticle,
 * and a gateway node bridging HTTP to the event bus and printing every clustered send.
 * Started by {@code mvn test-compile exec:exec [-Dexample.port=8080]}.
 */
public class Example {

    private static final List<String> ADDRESSES = Collections.singletonList("127.0.0.1:47500..47509");

    /**
     * Public fields so the agent can decode the request body into an Order and encode the reply,
     * as AddressVerticleAgentTest does with its Item.
     */
    public static class Order {
        public String item;
        public int quantity;
        public double price;
        public double total;
    }

    /**
     * The class-level address is the root under which each method address is registered.
     */
    @Address("shop")
    public static class ShopVerticle extends GuiceVerticle {

        @Inject
        private String greeting;

        private AddressVerticleAgent agent;

        @Override
        public void start() {
            // Created in start and kept in a field so stop can unregister the same agent.
            agent = new AddressVerticleAgent(this, LoggerFactory.getLogger(ShopVerticle.class));
            agent.register();
        }

        @Override
        public void stop() {
            agent.unregister();
        }

        @Address("hello")
        public String hello(@Param String name) {
            // greeting is bound to Hello by the factory's module, so name Bob gives Hello, Bob.
            return greeting + ", " + name;
        }

        @Address("order")
        public Order order(Order order) {
            // int times double widens to double: quantity 3 at price 2.5 gives total 7.5.
            order.total = order.quantity * order.price;
            return order;
        }
    }

    public static void main(String[] args) {
        // An argument that is not a number throws NumberFormatException before any node starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        GuiceVerticleFactory factory = new GuiceVerticleFactory("guice", new AbstractModule() {
            @Override
            protected void configure() {
                bind(String.class).toInstance("Hello");
            }
        });
        // Runs for each clustered send from the gateway node, printing target ServerID, address
        // and sender.
        ClusteredMessageLogger logger = (serverID, message) -> System.out.println(
                "[SEND] to " + serverID + " address " + message.address()
                        + " from " + ClusteredMessages.getSender(message));

        // The nesting means the gateway joins only after ShopVerticle is deployed, and the HTTP
        // server starts last.
        VertxClustered.create(options(), factory, null, orExit(service ->
                service.deploy(Deployment.verticle(ShopVerticle.class), orExit(id ->
                        VertxClustered.create(options(), null, logger, orExit(gateway -> {
                            Vertx vertx = gateway.getVertx();
                            Router router = Router.router(vertx);
                            router.route().handler(new GatewayHandler(vertx));
                            vertx.createHttpServer().requestHandler(router).listen(port, "127.0.0.1", orExit(server ->
                                    System.out.println("Gateway listening on http://127.0.0.1:" + port + "/")));
                        }))))));
    }

    private static VertxOptions options() {
        // Each node gets its own cluster manager, but both share ADDRESSES for discovery so they
        // can join each other.
        return new VertxOptions().setClusterManager(Ignites.createClusterManager(ADDRESSES));
    }

    private static <T> Handler<AsyncResult<T>> orExit(Handler<T> next) {
        // System.exit does not return normally, so next only ever receives a successful result.
        return result -> {
            if (result.failed()) {
                result.cause().printStackTrace();
                System.exit(1);
            }
            next.handle(result.result());
        };
    }
}
