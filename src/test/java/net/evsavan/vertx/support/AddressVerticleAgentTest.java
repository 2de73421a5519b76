/*
 * Exercises AddressVerticleAgent on one local Vertx, using a Service verticle that registers its
 * @Address methods under its class root in start and unregisters in stop. Requests go out as
 * Buffer bodies, with parameters as delivery headers. The tests check how bodies are decoded by
 * parameter type, how replies are encoded and tagged with a content type, and that duplicate
 * addresses are refused. They also check that bad arguments fail with code 400 and a throwing
 * method with 500.
 */
package net.evsavan.vertx.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.LoggerFactory;

import net.evsavan.vertx.Await;

import org.junit.After;
import org.junit.Test;

public class AddressVerticleAgentTest {

    public static class Item {
        public String name;
        public int count;
    }

    /**
     * The root /svc/ and method address /hello are reached as svc/hello, so the test expects edge
     * slashes to be dropped and one slash to join them.
     */
    @Address("/svc/")
    public static class Service extends AbstractVerticle {

        AddressVerticleAgent agent;

        @Override
        public void start() {
            agent = new AddressVerticleAgent(this, LoggerFactory.getLogger(Service.class));
            agent.register();
        }

        @Override
        public void stop() {
            agent.unregister();
        }

        @Address("/hello")
        public String hello(@Param("who") String name, @Param int times) {
            return "hello " + name + " x" + times;
        }

        @Address("item")
        public Item item(Item body) {
            // The decoded object is changed and returned: count 1 comes back as 2 in a JSON
            // string.
            body.count++;
            return body;
        }

        @Address("buffer")
        public Buffer buffer(Buffer body) {
            // copy leaves the request buffer as it was; a Buffer reply is tagged
            // application/octet-stream.
            return body.copy().appendString("!");
        }

        @Address("bytes")
        public byte[] bytes(byte[] body) {
            // Swaps the first two bytes, so {1, 2} comes back as {2, 1}.
            return new byte[]{body[1], body[0]};
        }

        @Address("optional")
        public String optional(@Param Integer times) {
            // A boxed Integer may be absent and arrive as null, and a null return gives a reply
            // with a null body.
            return times == null ? null : "x" + times;
        }

        @Address("fail")
        public String fail() {
            // The test expects this exception to reach the sender as failure code 500.
            throw new IllegalStateException("broken");
        }
    }

    /**
     * same and /same become one address once the slash is dropped, so building an agent for this
     * class throws.
     */
    public static class Clash extends AbstractVerticle {

        @Address("same")
        public String one() {
            return "one";
        }

        @Address("/same")
        public String two() {
            return "two";
        }
    }

    /**
     * JUnit creates one instance per test, so each test gets its own Vertx, closed in tearDown.
     */
    private final Vertx vertx = Vertx.vertx();

    @After
    public void tearDown() throws Exception {
        Await.<Void>result(vertx::close);
    }

    private Message<Object> request(String address, Buffer body, DeliveryOptions options) throws Exception {
        return Await.<Message<Object>>result(h -> vertx.eventBus().request(address, body, options, h));
    }

    private ReplyException failure(String address, Buffer body, DeliveryOptions options) throws Exception {
        // The cast relies on a failed event-bus request failing with a ReplyException.
        return (ReplyException) Await.<Message<Object>>failure(h -> vertx.eventBus().request(address, body, options, h));
    }

    @Test
    public void registersEachAddressMethodUnderTheRootAndUnregisters() throws Exception {
        Service service = new Service();
        Await.<String>result(h -> vertx.deployVerticle(service, h));
        // Method parameters travel as headers of the delivery options.
        DeliveryOptions params = new DeliveryOptions().addHeader("who", "Ann").addHeader("times", "2");

        Message<Object> reply = request("svc/hello", Buffer.buffer(), params);
        assertEquals("hello Ann x2", reply.body());
        // A String reply is tagged application/json.
        assertEquals(GatewayHandler.CONTENT_TYPE_APPLICATION_JSON, reply.headers().get(GatewayHandler.CONTENT_TYPE));

        // Unregistering without undeploying removes the consumer, so the same request then finds
        // no handlers.
        service.agent.unregister();
        assertEquals(ReplyFailure.NO_HANDLERS, failure("svc/hello", Buffer.buffer(), params).failureType());
    }

    @Test
    public void twoMethodsOnOneAddressAreRefused() {
        try {
            // The clash is found in the constructor, before register, so the Clash verticle never
            // needs deploying.
            new AddressVerticleAgent(new Clash(), LoggerFactory.getLogger(Clash.class));
            fail();
        } catch (RuntimeException e) {
            assertEquals("same already exists.", e.getMessage());
        }
    }

    @Test
    public void bodiesAndRepliesByType() throws Exception {
        Await.<String>result(h -> vertx.deployVerticle(new Service(), h));
        DeliveryOptions none = new DeliveryOptions();

        Message<Object> item = request("svc/item", Buffer.buffer("{\"name\":\"a\",\"count\":1}"), none);
        // The reply is a JSON String rather than a JsonObject, so it is parsed before the
        // comparison.
        assertEquals(new JsonObject().put("name", "a").put("count", 2), new JsonObject((String) item.body()));
        assertEquals(GatewayHandler.CONTENT_TYPE_APPLICATION_JSON, item.headers().get(GatewayHandler.CONTENT_TYPE));

        Message<Object> buffer = request("svc/buffer", Buffer.buffer("hi"), none);
        assertEquals(Buffer.buffer("hi!"), buffer.body());
        assertEquals(GatewayHandler.CONTENT_TYPE_APPLICATION_OCTET_STREAM, buffer.headers().get(GatewayHandler.CONTENT_TYPE));

        Message<Object> bytes = request("svc/bytes", Buffer.buffer(new byte[]{1, 2}), none);
        assertArrayEquals(new byte[]{2, 1}, ((Buffer) bytes.body()).getBytes());
        assertEquals(GatewayHandler.CONTENT_TYPE_APPLICATION_OCTET_STREAM, bytes.headers().get(GatewayHandler.CONTENT_TYPE));

        assertNull(request("svc/optional", Buffer.buffer(), none).body());
    }

    @Test
    public void badArgumentsFail400AndAThrowingMethod500() throws Exception {
        Await.<String>result(h -> vertx.deployVerticle(new Service(), h));
        DeliveryOptions none = new DeliveryOptions();

        // A body that is not JSON fails decoding with 400, and the message starts with Failed to
        // decode.
        ReplyException undecodable = failure("svc/item", Buffer.buffer("not json"), none);
        assertEquals(400, undecodable.failureCode());
        assertTrue(undecodable.getMessage().startsWith("Failed to decode"));
        assertEquals(400, failure("svc/hello", Buffer.buffer(), new DeliveryOptions().addHeader("who", "Ann")).failureCode());
        assertEquals(500, failure("svc/fail", Buffer.buffer(), none).failureCode());
    }
}
