/*
 * Bridges Vert.x Web HTTP requests to the event bus. The request path without leading slashes
 * becomes the address, the buffered body becomes the message, and HTTP headers, any extra headers
 * and request parameters travel as message headers. The reply body and its content-type header are
 * written back as the HTTP response, and failures map to HTTP status codes. Subclasses can
 * override handleBody or eventAddress to route differently, while handle and request are final.
 */
package net.evsavan.vertx.support;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.ext.web.RoutingContext;

public class GatewayHandler implements Handler<RoutingContext> {

    /**
     * Message header carrying the reply's content type, set by AddressAnnotationHandler and read
     * in request.
     */
    public static final String CONTENT_TYPE = "content-type";

    public static final String CONTENT_TYPE_APPLICATION_JSON = HttpHeaderValues.APPLICATION_JSON + ";charset=utf-8";

    public static final String CONTENT_TYPE_APPLICATION_OCTET_STREAM = HttpHeaderValues.APPLICATION_OCTET_STREAM.toString();

    protected final Vertx vertx;

    public GatewayHandler(Vertx vertx) {
        this.vertx = vertx;
    }

    @Override
    public final void handle(RoutingContext context) {
        // The whole body is buffered before dispatch, and exceptions thrown while routing become
        // error responses instead of escaping the callback.
        context.request().bodyHandler(requestBody -> {
            try {
                handleBody(context, requestBody);
            } catch (Exception e) {
                replyThrowable(context, e);
            }
        });
    }

    protected void handleBody(RoutingContext context, Buffer requestBody) {
        request(context, eventAddress(context), requestBody);
    }

    protected String eventAddress(RoutingContext context) {
        // Example: path "/user/get" becomes address "user/get".
        String address = context.request().path();
        while (address.startsWith("/")) {
            address = address.substring(1);
        }
        return address;
    }

    public final void request(RoutingContext context, String address, Buffer requestBody) {
        request(context, address, requestBody, null);
    }

    public final void request(RoutingContext context, String address, Buffer requestBody, MultiMap headers) {
        DeliveryOptions options = new DeliveryOptions();
        // A case-insensitive map lets @Param names match headers regardless of case; each source
        // is appended with addAll, not replaced.
        options.setHeaders(MultiMap.caseInsensitiveMultiMap());
        options.getHeaders().addAll(context.request().headers());
        if (headers != null) {
            options.getHeaders().addAll(headers);
        }
        options.getHeaders().addAll(context.request().params());
        // A timeout or a missing consumer arrives as a failed result and goes through
        // replyThrowable.
        vertx.eventBus().send(address, requestBody, options, res -> {
            if (res.succeeded()) {
                String contentType = res.result().headers().get(CONTENT_TYPE);
                Object body = res.result().body();
                // A null or Buffer body defaults to octet-stream; any other body, such as the JSON
                // string from AddressAnnotationHandler, is written via toString with a JSON
                // default.
                if (body == null || body instanceof Buffer) {
                    if (contentType == null) {
                        contentType = CONTENT_TYPE_APPLICATION_OCTET_STREAM;
                    }
                    replyValue(context, (Buffer) body, contentType);
                } else {
                    if (contentType == null) {
                        contentType = CONTENT_TYPE_APPLICATION_JSON;
                    }
                    replyValue(context, body.toString(), contentType);
                }
            } else {
                replyThrowable(context, res.cause());
            }
        });
    }

    protected void replyValue(RoutingContext context, String responseBody) {
        replyValue(context, responseBody, CONTENT_TYPE_APPLICATION_JSON);
    }

    protected void replyValue(RoutingContext context, String responseBody, String contentType) {
        replyValue(context, Buffer.buffer(responseBody), contentType);
    }

    protected void replyValue(RoutingContext context, Buffer responseBody) {
        replyValue(context, responseBody, CONTENT_TYPE_APPLICATION_JSON);
    }

    protected void replyValue(RoutingContext context, Buffer responseBody, String contentType) {
        // Content-Length is set from the buffer, or 0 for null, and an empty buffer is written in
        // that case so end completes the response.
        int contentLength = 0;
        if (responseBody != null) {
            contentLength = responseBody.length();
        }
        context.response()
                .putHeader(HttpHeaderNames.CONTENT_TYPE, contentType)
                .putHeader(HttpHeaderNames.CONTENT_LENGTH, Integer.toString(contentLength))
                .write(responseBody != null ? responseBody : Buffer.buffer())
                .end();
    }

    protected void replyThrowable(RoutingContext context, Throwable throwable) {
        // Maps event-bus failures to HTTP: TIMEOUT to 504, NO_HANDLERS to 404 when nothing
        // consumes the path's address, RECIPIENT_FAILURE to the code and message the consumer
        // passed to fail (for example 400 from a bad argument), and everything else to 500.
        int statusCode = HttpResponseStatus.INTERNAL_SERVER_ERROR.code();
        String statusMessage = HttpResponseStatus.INTERNAL_SERVER_ERROR.reasonPhrase();
        if (throwable instanceof ReplyException) {
            ReplyException replyException = (ReplyException) throwable;
            switch (replyException.failureType()) {
                case TIMEOUT:
                    statusCode = HttpResponseStatus.GATEWAY_TIMEOUT.code();
                    statusMessage = HttpResponseStatus.GATEWAY_TIMEOUT.reasonPhrase();
                    break;
                case NO_HANDLERS:
                    statusCode = HttpResponseStatus.NOT_FOUND.code();
                    statusMessage = HttpResponseStatus.NOT_FOUND.reasonPhrase();
                    break;
                case RECIPIENT_FAILURE:
                    statusCode = replyException.failureCode();
                    statusMessage = replyException.getMessage();
                    break;
                default:
                    break;
            }
        }
        // The message can come from exception text, and an HTTP status line cannot hold line
        // breaks, so it is cut at the first CR and then at the first LF; "bad\r\nvalue" becomes
        // "bad".
        if (statusMessage != null) {
            int index = statusMessage.indexOf('\r');
            if (index != -1) {
                statusMessage = statusMessage.substring(0, index);
            }
            index = statusMessage.indexOf('\n');
            if (index != -1) {
                statusMessage = statusMessage.substring(0, index);
            }
        }
        replyFailed(context, statusCode, statusMessage);
    }

    protected void replyFailed(RoutingContext context, int statusCode, String statusMessage) {
        // A null message, as from an exception without text, becomes "Failed"; line breaks are
        // rejected here because replyThrowable already strips them before calling.
        if (statusMessage == null) {
            statusMessage = "Failed";
        } else if (statusMessage.indexOf('\r') != -1 || statusMessage.indexOf('\n') != -1) {
            throw new IllegalArgumentException("the statusMessage cannot contain '\r' or '\n'");
        }
        context.response()
                .setStatusCode(statusCode)
                .setStatusMessage(statusMessage)
                .end();
    }
}
