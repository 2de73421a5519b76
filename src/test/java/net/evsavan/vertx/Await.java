/*
 * Turns a Vert.x call that takes a completion handler into a blocking wait for tests. Each public
 * method passes the call a handler that completes a CompletableFuture, then blocks for it. result
 * returns the value or fails the test; failure does the reverse and returns the cause.
 */
package net.evsavan.vertx;

import static org.junit.Assert.assertTrue;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Waits in a test for the result of a call that takes a completion handler.
 */
public final class Await {

    private Await() {
    }

    public static <T> T result(Consumer<Handler<AsyncResult<T>>> call) throws Exception {
        AsyncResult<T> result = completion(call);
        if (result.failed()) {
            // Wrapping the cause in AssertionError makes JUnit report a failed call as a test
            // failure, with the original exception attached.
            throw new AssertionError(result.cause());
        }
        return result.result();
    }

    public static <T> Throwable failure(Consumer<Handler<AsyncResult<T>>> call) throws Exception {
        AsyncResult<T> result = completion(call);
        assertTrue("expected a failure", result.failed());
        return result.cause();
    }

    private static <T> AsyncResult<T> completion(Consumer<Handler<AsyncResult<T>>> call) throws Exception {
        CompletableFuture<AsyncResult<T>> future = new CompletableFuture<>();
        call.accept(future::complete);
        // If the handler is never called, get throws TimeoutException after 60 seconds instead of
        // hanging the test.
        return future.get(60, TimeUnit.SECONDS);
    }
}
