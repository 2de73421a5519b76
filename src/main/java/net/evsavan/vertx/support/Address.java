/*
 * Runtime annotation holding an event-bus address: on a class it is a prefix, on a method the full
 * route.
 */
package net.evsavan.vertx.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Address {

    String value();
}
