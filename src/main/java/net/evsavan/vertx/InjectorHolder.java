/*
 * Gives injected code access to the Guice injector that built it.
 */
package net.evsavan.vertx;

import com.google.inject.Injector;

public interface InjectorHolder {

    Injector injector();
    
}
