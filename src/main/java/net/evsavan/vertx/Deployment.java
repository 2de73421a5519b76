/*
 * Fluent builder pairing a verticle class with DeploymentOptions; each setter writes straight into
 * the options and returns this for chaining. Instances come from verticle or worker, and the
 * package-private deploy overloads pass the class name and options to Vertx.deployVerticle. The
 * prefixed overloads form the name as prefix:className, which lets Vert.x route creation to a
 * verticle factory registered for that prefix, such as GuiceVerticleFactory.
 */
package net.evsavan.vertx;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.List;

/**
 * 部署实例
 */
public class Deployment {

    private final Class<? extends AbstractVerticle> verticleClass;
    /**
     * One options object per Deployment, changed by every setter; deploying the same Deployment
     * again reuses whatever settings it holds at that moment.
     */
    private final DeploymentOptions deploymentOptions;

    
    protected Deployment(Class<? extends AbstractVerticle> verticleClass) {
        this.verticleClass = verticleClass;
        this.deploymentOptions = new DeploymentOptions();
    }
    
    public Deployment setWorker(boolean worker) {
        deploymentOptions.setWorker(worker);
        return this;
    }

    public Deployment setWorkerPoolName(String workerPoolName) {
        deploymentOptions.setWorkerPoolName(workerPoolName);
        return this;
    }

    public Deployment setWorkerPoolSize(int workerPoolSize) {
        deploymentOptions.setWorkerPoolSize(workerPoolSize);
        return this;
    }

    public Deployment setMaxWorkerExecuteTime(long maxWorkerExecuteTime) {
        deploymentOptions.setMaxWorkerExecuteTime(maxWorkerExecuteTime);
        return this;
    }

    public Deployment setInstances(int instances) {
        deploymentOptions.setInstances(instances);
        return this;
    }

    public Deployment setHa(boolean ha) {
        deploymentOptions.setHa(ha);
        return this;
    }

    public Deployment setExtraClasspath(List<String> extraClasspath) {
        deploymentOptions.setExtraClasspath(extraClasspath);
        return this;
    }

    public Deployment setMultiThreaded(boolean multiThreaded) {
        deploymentOptions.setMultiThreaded(multiThreaded);
        return this;
    }

    public Deployment setIsolationGroup(String isolationGroup) {
        deploymentOptions.setIsolationGroup(isolationGroup);
        return this;
    }

    public Deployment setIsolatedClasses(List<String> isolatedClasses) {
        deploymentOptions.setIsolatedClasses(isolatedClasses);
        return this;
    }

    public Deployment setConfig(JsonObject config) {
        deploymentOptions.setConfig(config);
        return this;
    }

    void deploy(Vertx vertx) {
        // A null completion handler means the caller is not told when the deployment finishes or
        // fails.
        deploy(vertx, null);
    }
    
    void deploy(Vertx vertx, Handler<AsyncResult<String>> completionHandler) {
        vertx.deployVerticle(verticleClass.getName(), deploymentOptions, completionHandler);
    }

    void deploy(String prefix, Vertx vertx) {
        deploy(prefix, vertx, null);
    }
    
    void deploy(String prefix, Vertx vertx, Handler<AsyncResult<String>> completionHandler) {
        // Example: prefix guice and class com.example.MyVerticle give the name
        // guice:com.example.MyVerticle.
        String name = prefix + ":" + verticleClass.getName();
        vertx.deployVerticle(name, deploymentOptions, completionHandler);
    }

    public static Deployment verticle(Class<? extends AbstractVerticle> verticleClass) {
        return new Deployment(verticleClass);
    }

    /**
     * Same as verticle, but with the options preset so the verticle runs on a worker thread rather
     * than an event loop.
     */
    public static Deployment worker(Class<? extends AbstractVerticle> verticleClass) {
        return new Deployment(verticleClass).setWorker(true);
    }
    
}
