package net.evsavan.vertx;

import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.eventbus.impl.clustered.ClusteredEventBus;
import io.vertx.core.eventbus.impl.clustered.ConnectionMap;

import java.lang.reflect.Field;
import java.util.function.Supplier;

public class VertxClustered {

    private final Vertx vertx;
    private final GuiceVerticleFactory factory;
    
    /**
     * factory and logger may each be null, and the matching setup is then skipped.
     */
    VertxClustered(Vertx vertx, GuiceVerticleFactory factory, ClusteredMessageLogger logger) {
        this.vertx = vertx;
        this.factory = factory;
        if (factory != null) {
            vertx.registerVerticleFactory(factory);
        }
        if (logger != null) {
            // Replaces the event bus's final connections field with a ConnectionMap, so every
            // outgoing clustered message passes through the logger. It is an instance field, so
            // setAccessible is enough to replace it. vertx must be clustered, or the cast
            // fails. Any failure is rethrown unchecked.
            try {
                Field connectionsField = ClusteredEventBus.class.getDeclaredField("connections");
                ClusteredEventBus eventBus = (ClusteredEventBus) vertx.eventBus();
                connectionsField.setAccessible(true);
                connectionsField.set(eventBus, new ConnectionMap(eventBus, logger));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * Starts a clustered Vert.x from options, which carry the cluster manager, and hands
     * resultHandler the wrapper. factory and logger may each be null. A failure to start, or to
     * install the logger, reaches resultHandler as a failure.
     */
    public static void create(VertxOptions options, GuiceVerticleFactory factory, ClusteredMessageLogger logger,
                              Handler<AsyncResult<VertxClustered>> resultHandler) {
        Vertx.clusteredVertx(options, res -> {
            if (res.failed()) {
                resultHandler.handle(Future.failedFuture(res.cause()));
                return;
            }
            VertxClustered clustered;
            try {
                clustered = new VertxClustered(res.result(), factory, logger);
            } catch (RuntimeException e) {
                res.result().close();
                resultHandler.handle(Future.failedFuture(e));
                return;
            }
            resultHandler.handle(Future.succeededFuture(clustered));
        });
    }

    public Vertx getVertx() {
        return vertx;
    }

    public GuiceVerticleFactory getFactory() {
        return factory;
    }

    public void deploy(Deployment deployment) {
        deploy(deployment, null);
    }

    /**
     * With a factory, deploys through its prefix so Guice injection applies. Otherwise it deploys
     * by plain class name.
     */
    public void deploy(Deployment deployment, Handler<AsyncResult<String>> completionHandler) {
        if (factory != null) {
            deployment.deploy(factory.prefix(), vertx, completionHandler);
        } else {
            deployment.deploy(vertx, completionHandler);
        }
    }
    
    /**
     * These overloads pass straight to Vert.x. A GuiceVerticle instance or supplier given here is
     * not created by the factory, so it gets no injection.
     */
    public void deployVerticle(Verticle verticle) {
        vertx.deployVerticle(verticle);
    }

    public void deployVerticle(Verticle verticle, Handler<AsyncResult<String>> completionHandler) {
        vertx.deployVerticle(verticle, completionHandler);
    }

    public void deployVerticle(Verticle verticle, DeploymentOptions options) {
        vertx.deployVerticle(verticle, options);
    }

    public void deployVerticle(Verticle verticle, DeploymentOptions options, Handler<AsyncResult<String>> completionHandler) {
        vertx.deployVerticle(verticle, options, completionHandler);
    }

    public void deployVerticle(Supplier<Verticle> verticleSupplier, DeploymentOptions options) {
        vertx.deployVerticle(verticleSupplier, options);
    }

    public void deployVerticle(Supplier<Verticle> verticleSupplier, DeploymentOptions options, Handler<AsyncResult<String>> completionHandler) {
        vertx.deployVerticle(verticleSupplier, options, completionHandler);
    }
}
