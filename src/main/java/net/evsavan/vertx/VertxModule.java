/*
 * Guice module binding the given Vertx and InjectorHolder instances, so any injected class,
 * GuiceVerticle among them, receives exactly these objects.
 */
package net.evsavan.vertx;

import com.google.inject.AbstractModule;

import io.vertx.core.Vertx;

class VertxModule extends AbstractModule {

    private final Vertx vertx;
    private final InjectorHolder holder;
    
    VertxModule(Vertx vertx, InjectorHolder holder) {
        this.vertx = vertx;
        this.holder = holder;
    }
    
    @Override
    protected void configure() {
        bind(Vertx.class).toInstance(vertx);
        bind(InjectorHolder.class).toInstance(holder);
    }
    
}
