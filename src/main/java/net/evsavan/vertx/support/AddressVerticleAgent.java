/*
 * Scans a verticle's class for @Address methods and builds one AddressAnnotationHandler per
 * method, keyed by its normalized event address. All handlers are created in the constructor, so
 * duplicate addresses and bad parameter lists fail before anything is bound. register consumes
 * each address on the verticle's Vertx event bus and keeps the consumers. unregister removes those
 * consumers and clears the list.
 */
package net.evsavan.vertx.support;

import io.vertx.core.Verticle;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.logging.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressVerticleAgent {

    private final Verticle verticle;

    private final Logger logger;

    private final Map<String, AddressAnnotationHandler> handlerFinder;

    private final List<MessageConsumer> messageConsumers;

    public AddressVerticleAgent(Verticle verticle, Logger logger) {
        this.verticle = verticle;
        this.logger = logger;
        handlerFinder = findHandlers(verticle);
        messageConsumers = new ArrayList<>();
    }

    private Map<String, AddressAnnotationHandler> findHandlers(Object object) {
        Map<String, AddressAnnotationHandler> resultMap = new HashMap<>();
        Class<?> classType = object.getClass();
        String root = "";
        Address rootAddress = classType.getAnnotation(Address.class);
        if (rootAddress != null) {
            root = rootAddress.value();
            if (root.endsWith("/")) {
                root = root.substring(0, root.length() - 1);
            }
        }
        for (Method method : classType.getDeclaredMethods()) {
            Address address = method.getAnnotation(Address.class);
            if (address != null) {
                String eventAddress = eventAddress(root, address.value());
                // Two methods that normalize to the same address abort construction instead of
                // silently replacing one handler.
                if (resultMap.containsKey(eventAddress)) {
                    throw new RuntimeException(eventAddress + " already exists.");
                }
                resultMap.put(eventAddress, createAddressHandler(eventAddress, object, method, logger));
            }
        }
        return resultMap;
    }

    /**
     * Joins root and method address with one slash, then strips all leading slashes. Example: root
     * "user" with "/get" or "get" gives "user/get"; with no class annotation, root "" and "get"
     * give "/get", then "get", matching GatewayHandler's path-derived addresses.
     */
    protected String eventAddress(String root, String address) {
        String eventAddress;
        if (address.startsWith("/")) {
            eventAddress = root + address;
        } else {
            eventAddress = root + "/" + address;
        }
        while (eventAddress.startsWith("/")) {
            eventAddress = eventAddress.substring(1);
        }
        return eventAddress;
    }

    /**
     * Hook for subclasses to supply a handler subclass, for example one that overrides
     * exceptionReply.
     */
    protected AddressAnnotationHandler createAddressHandler(
            String address, Object invokedObject, Method invokedMethod, Logger logger) {
        return new AddressAnnotationHandler(address, invokedObject, invokedMethod, logger);
    }

    public void register() {
        for (Map.Entry<String, AddressAnnotationHandler> entry : handlerFinder.entrySet()) {
            String address = entry.getKey();
            AddressAnnotationHandler handler = entry.getValue();
            logger.info("register address : {}, method : {}", address, handler.getInvokedMethod());
            // The returned consumers are kept so unregister removes exactly the registrations made
            // here.
            MessageConsumer<?> consumer = verticle.getVertx().eventBus().consumer(address, handler);
            messageConsumers.add(consumer);
        }
    }

    public void unregister() {
        for (MessageConsumer<?> consumer : messageConsumers) {
            String address = consumer.address();
            // The handler is looked up only to name its method in the log line.
            AddressAnnotationHandler handler = handlerFinder.get(address);
            logger.info("unregister address : {}, method : {}", address, handler.getInvokedMethod());
            consumer.unregister();
        }
        messageConsumers.clear();
    }
}
