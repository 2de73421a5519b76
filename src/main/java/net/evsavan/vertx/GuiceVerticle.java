/*
 * Base verticle whose holder field is filled by Guice member injection; injector() reads the Guice
 * injector through it.
 */
package net.evsavan.vertx;

import com.google.inject.Inject;
import com.google.inject.Injector;

import io.vertx.core.AbstractVerticle;

public abstract class GuiceVerticle extends AbstractVerticle {
    
    @Inject
    private InjectorHolder holder;

    protected Injector injector() {
        return holder.injector();
    }
    
}
