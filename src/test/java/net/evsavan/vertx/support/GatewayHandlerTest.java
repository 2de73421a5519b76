/*
 * Serves a Router that sends every route to GatewayHandler on a free loopback port. On the same
 * Vertx it deploys AddressVerticleAgentTest.Service, then drives both over HTTP with
 * HttpURLConnection. The tests check that the URL path becomes the event-bus address and that
 * query parameters and request headers become method parameters. They also check that replies
 * become status 200 with content type and length, and failures become HTTP status codes.
 */
package net.evsavan.vertx.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.ext.web.Router;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.evsavan.vertx.Await;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GatewayHandlerTest {

    private final Vertx vertx = Vertx.vertx();

    private int port;

    @Before
    public void setUp() throws Exception {
        Router router = Router.router(vertx);
        router.route().handler(new GatewayHandler(vertx));
        HttpServer server = Await.<HttpServer>result(h -> vertx.createHttpServer()
                .requestHandler(router).listen(0, "127.0.0.1", h));
        // Port 0 lets the server pick a free port; actualPort reads it back so call can build
        // URLs.
        port = server.actualPort();
        Await.<String>result(h -> vertx.deployVerticle(new AddressVerticleAgentTest.Service(), h));
    }

    @After
    public void tearDown() throws Exception {
        Await.<Void>result(vertx::close);
    }

    private HttpURLConnection call(String pathAndQuery, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
        // A 10-second read timeout stops a missing reply from hanging the test.
        connection.setReadTimeout(10000);
        // Every request carries the header who=Ann, which fills hello's named parameter.
        connection.setRequestProperty("who", "Ann");
        if (body != null) {
            // setDoOutput turns the request into a POST with this body; with a null body a GET is
            // sent.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    @Test
    public void pathIsTheAddressAndParamsComeFromQueryAndHeaders() throws Exception {
        // The path /svc/hello is the address svc/hello; times=3 comes from the query and who from
        // the header.
        HttpURLConnection connection = call("/svc/hello?times=3", null);

        assertEquals(200, connection.getResponseCode());
        assertEquals(GatewayHandler.CONTENT_TYPE_APPLICATION_JSON, connection.getContentType());
        byte[] body;
        try (InputStream in = connection.getInputStream()) {
            body = in.readAllBytes();
        }
        assertEquals("hello Ann x3", new String(body, StandardCharsets.UTF_8));
        // Content-Length must equal the number of body bytes actually read.
        assertEquals(body.length, connection.getContentLength());
    }

    @Test
    public void aNullReplyIsAnEmptyBody() throws Exception {
        HttpURLConnection connection = call("/svc/optional", null);

        assertEquals(200, connection.getResponseCode());
        // A null reply gives status 200 with Content-Length 0.
        assertEquals(0, connection.getContentLength());
    }

    @Test
    public void failuresBecomeStatusCodes() throws Exception {
        // No consumer at the address nobody gives 404.
        assertEquals(404, call("/nobody", null).getResponseCode());

        HttpURLConnection undecodable = call("/svc/item", "not json");
        assertEquals(400, undecodable.getResponseCode());
        String message = undecodable.getResponseMessage();
        // The decode error text becomes the HTTP status message, without the parser's
        // source-location part.
        assertTrue(message, message.startsWith("Failed to decode: Unrecognized token 'not'"));
        assertTrue(message, !message.contains("[Source"));
    }
}
