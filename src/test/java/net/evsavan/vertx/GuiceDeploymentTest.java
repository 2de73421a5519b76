/*
 * Checks that a GuiceVerticleFactory named test injects Guice bindings into GuiceVerticle
 * subclasses and leaves plain verticles alone. It also checks that VertxClustered.deploy carries a
 * Deployment's instance count, config and worker flag, with or without a factory. Vert.x creates
 * the verticles reflectively, so each class adds its started instances to a static queue. setUp
 * clears that queue and the tests read from it.
 */
package net.evsavan.vertx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Injector;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GuiceDeploymentTest {

    public static class Injected extends GuiceVerticle {

        /**
         * Static because the factory, not the test, creates the instances; a concurrent queue
         * because start runs on Vert.x threads.
         */
        static final Queue<Injected> STARTED = new ConcurrentLinkedQueue<>();

        @Inject
        String greeting;

        @Inject
        Vertx injectedVertx;

        Injector seenInjector;

        boolean worker;

        @Override
        public void start() {
            // Captured during start so the test can compare it with the factory's own injector.
            seenInjector = injector();
            worker = context.isWorkerContext();
            STARTED.add(this);
        }
    }

    public static class Plain extends AbstractVerticle {

        static final Queue<Plain> STARTED = new ConcurrentLinkedQueue<>();

        boolean worker;

        @Override
        public void start() {
            worker = context.isWorkerContext();
            STARTED.add(this);
        }
    }

    /**
     * The module binds String only, yet the test expects the test's own Vertx to be injected, so
     * that binding must come from the factory.
     */
    private final GuiceVerticleFactory factory = new GuiceVerticleFactory("test", new AbstractModule() {
        @Override
        protected void configure() {
            bind(String.class).toInstance("hello");
        }
    });

    private Vertx vertx;

    @Before
    public void setUp() {
        vertx = Vertx.vertx();
        Injected.STARTED.clear();
        Plain.STARTED.clear();
    }

    @After
    public void tearDown() throws Exception {
        Await.<Void>result(vertx::close);
    }

    @Test
    public void factoryInjectsGuiceVerticlesOnly() throws Exception {
        vertx.registerVerticleFactory(factory);
        // The test: prefix must match the factory's name for Vert.x to send the deployment to it.
        Await.<String>result(h -> vertx.deployVerticle("test:" + Injected.class.getName(), h));
        Await.<String>result(h -> vertx.deployVerticle("test:" + Plain.class.getName(), h));

        Injected injected = Injected.STARTED.remove();
        assertEquals("hello", injected.greeting);
        assertSame(vertx, injected.injectedVertx);
        assertSame(factory.getInjector(), injected.seenInjector);
        // Plain has no injected fields to check; the count only shows it was deployed through the
        // factory and started once.
        assertEquals(1, Plain.STARTED.size());
    }

    @Test
    public void deployGoesThroughTheFactoryWithTheDeploymentsOptions() throws Exception {
        // Built from the local Vertx with the factory and no logger, so no cluster is needed.
        VertxClustered clustered = new VertxClustered(vertx, factory, null);
        JsonObject config = new JsonObject().put("name", "a");
        Await.<String>result(h -> clustered.deploy(
                Deployment.verticle(Injected.class).setInstances(2).setConfig(config), h));

        // setInstances(2) starts two instances, each with the injected greeting and the same
        // config; a verticle deployment does not run on a worker context.
        assertEquals(2, Injected.STARTED.size());
        for (Injected injected : Injected.STARTED) {
            assertEquals("hello", injected.greeting);
            assertEquals(config, injected.config());
            assertFalse(injected.worker);
        }
    }

    @Test
    public void deployWithoutFactoryUsesThePlainClassName() throws Exception {
        // With a null factory nothing can inject, and Deployment.worker must still reach Vert.x as
        // a worker deployment.
        VertxClustered clustered = new VertxClustered(vertx, null, null);
        Await.<String>result(h -> clustered.deploy(Deployment.worker(Plain.class), h));

        assertTrue(Plain.STARTED.remove().worker);
    }
}
