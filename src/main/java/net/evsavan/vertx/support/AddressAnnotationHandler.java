/*
 * Receives event-bus messages with a Buffer body, turns the body and headers into arguments for
 * one reflected method, invokes it and replies with its result. The constructor inspects the
 * method's parameters once. Each @Param parameter is read from the message header with that name,
 * and the single unannotated parameter, if any, takes the body. handle runs getArgs, then invoke,
 * then picks the reply form and content-type header from the declared return type. Argument
 * failures are answered with 400 and later failures with 500; subclasses can override invoke or
 * exceptionReply to turn target exceptions into normal replies.
 */
package net.evsavan.vertx.support;

import com.fasterxml.jackson.databind.JavaType;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.Json;
import io.vertx.core.logging.Logger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavan.commons.lang.Checks;

/**
 * 根据标记了annotation的{@link Method},
 * 按照标签中定义的地址接收EventBus消息，
 * 并根据此方法定义的参数列表将消息内容转换为参数进行调用后将返回值包装返回给调用方。
 */
public class AddressAnnotationHandler implements Handler<Message<Buffer>> {

    private final String address;

    private final Object invokedObject;

    private final Method invokedMethod;

    private final Logger logger;

    private final int bodyIndex;

    /**
     * Full generic type of the body parameter, so a body such as a JSON array decodes into
     * List<Foo> with its element type; null when bodyIndex is -1.
     */
    private final JavaType bodyJavaType;

    /**
     * Parameter position to header name; the body position has no entry.
     */
    private final Map<Integer, String> paramNameFinder;

    public AddressAnnotationHandler(String address, Object invokedObject, Method invokedMethod, Logger logger) {
        this.address = address;
        this.invokedObject = invokedObject;
        this.invokedMethod = invokedMethod;
        this.logger = logger;
        paramNameFinder = new HashMap<>();
        int index = -1;
        JavaType javaType = null;
        Parameter[] methodParameters = invokedMethod.getParameters();
        for (int i = 0; i < methodParameters.length; ++i) {
            Parameter parameter = methodParameters[i];
            Param param = parameter.getAnnotation(Param.class);
            if (param != null) {
                String paramName = param.value();
                // A blank @Param value falls back to the reflected parameter name, which is the
                // declared name only when the class keeps parameter names, otherwise arg0, arg1
                // and so on.
                if (Checks.isBlank(paramName)) {
                    paramName = parameter.getName();
                }
                paramNameFinder.put(i, paramName);
            } else {
                // A second unannotated parameter is rejected here, so the choice of body parameter
                // is never ambiguous when messages arrive.
                if (index != -1) {
                    throw new RuntimeException("only be one body parameter");
                }
                index = i;
                javaType = Json.mapper.getTypeFactory().constructType(parameter.getParameterizedType());
            }
        }
        bodyIndex = index;
        bodyJavaType = javaType;
    }

    protected Object getInvokedObject() {
        return invokedObject;
    }

    protected Method getInvokedMethod() {
        return invokedMethod;
    }

    @Override
    public void handle(Message<Buffer> event) {
        Object[] args;
        try {
            // Bad JSON or a missing primitive header is treated as a caller error and answered
            // with 400 and the exception message, without invoking the method.
            args = getArgs(event);
        } catch (Exception e) {
            logger.info("to address " + address + " error.", e);
            event.fail(HttpResponseStatus.BAD_REQUEST.code(), e.getMessage());
            return;
        }
        try {
            Object returnObject = invoke(args);
            Object reply = null;
            String contentType = null;
            Class<?> returnType = invokedMethod.getReturnType();
            // A void or Void method replies with a null body and no content-type header.
            if (void.class != returnType && Void.class != returnType) {
                // Buffer and byte[] results go out as raw bytes marked octet-stream; the log shows
                // them in base64 because they may not be text.
                if (Buffer.class == returnType) {
                    Buffer buffer = (Buffer) returnObject;
                    reply = buffer;
                    contentType = GatewayHandler.CONTENT_TYPE_APPLICATION_OCTET_STREAM;
                    logger.info("[REPLY {}] {} base64={}",
                            address, contentType, Base64.getEncoder().encodeToString(buffer.getBytes()));
                } else if (byte[].class == returnType) {
                    byte[] bytes = (byte[]) returnObject;
                    reply = Buffer.buffer(bytes);
                    contentType = GatewayHandler.CONTENT_TYPE_APPLICATION_OCTET_STREAM;
                    logger.info("[REPLY {}] {} base64={}",
                            address, contentType, Base64.getEncoder().encodeToString(bytes));
                } else if (String.class == returnType) {
                    reply = returnObject;
                    contentType = GatewayHandler.CONTENT_TYPE_APPLICATION_JSON;
                    logger.info("[REPLY {}] {} {}", address, contentType, reply);
                } else {
                    reply = Json.encode(returnObject);
                    contentType = GatewayHandler.CONTENT_TYPE_APPLICATION_JSON;
                    logger.info("[REPLY {}] {} {}", address, contentType, reply);
                }
            } else {
                logger.info("[REPLY {}]", address);
            }
            // contentType is set exactly when the method is not void, and GatewayHandler reads
            // this header to choose the HTTP content type.
            if (contentType != null) {
                DeliveryOptions options = new DeliveryOptions();
                options.addHeader(GatewayHandler.CONTENT_TYPE, contentType);
                event.reply(reply, options);
            } else {
                event.reply(reply);
            }
        } catch (Exception e) {
            // Failures in the method, reflection or encoding become 500 with the exception
            // message.
            logger.error("", e);
            event.fail(HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), e.getMessage());
        }
    }

    /**
     * Builds arguments in declared order: the body position comes from the message body, every
     * other position from the header named in paramNameFinder.
     */
    private Object[] getArgs(Message<Buffer> event) {
        Class<?>[] parameterTypes = invokedMethod.getParameterTypes();
        List<Object> args = new ArrayList<>();
        for (int i = 0; i < parameterTypes.length; ++i) {
            Class<?> classType = parameterTypes[i];
            if (bodyIndex == i) {
                // Buffer and byte[] parameters get the raw body; any other type reads the body as
                // UTF-8 text and decodes it as JSON into bodyJavaType.
                if (Buffer.class == classType) {
                    args.add(event.body());
                }else if (byte[].class == classType) {
                    args.add(event.body().getBytes());
                } else {
                    String json = event.body().toString();
                    args.add(toObject(json, classType, bodyJavaType));
                }
            } else {
                String paramName = paramNameFinder.get(i);
                String json = event.headers().get(paramName);
                // An absent header yields null, which a primitive parameter cannot take, so it
                // fails here as a 400 naming the position instead of failing inside invoke.
                if (json == null && classType.isPrimitive()) {
                    throw new IllegalArgumentException("the parameter index of " + i);
                }
                // Header values are decoded with the erased Class, not the generic parameter type
                // used for the body.
                JavaType javaType = Json.mapper.getTypeFactory().constructType(classType);
                args.add(toObject(json, classType, javaType));
            }
        }
        logger.info("[EVENT {}] json={}", address, Json.encode(args));
        return args.toArray(new Object[0]);
    }

    /**
     * Null passes through, and String parameters get the text verbatim, so header value abc needs
     * no quotes. Anything else is parsed as JSON; for example, query ?count=5 arrives as header
     * count=5 and readValue gives 5 for an int parameter.
     */
    private Object toObject(String json, Class<?> classType, JavaType javaType) {
        if (json == null || String.class == classType) {
            return json;
        }
        try {
            return Json.mapper.readValue(json, javaType);
        } catch (IOException e) {
            // Wrapping in DecodeException keeps the failure inside getArgs, so handle answers it
            // with 400.
            throw new DecodeException("Failed to decode: " + e.getMessage());
        }
    }

    /**
     * Exceptions thrown by the target arrive wrapped in InvocationTargetException and are passed
     * to exceptionReply, whose return value becomes the reply object; other reflection errors
     * reach handle and become 500.
     */
    protected Object invoke(Object[] args) throws Exception {
        Object returnObject;
        try {
            if (args.length == 0) {
                returnObject = invokedMethod.invoke(invokedObject);
            } else {
                returnObject = invokedMethod.invoke(invokedObject, args);
            }
        } catch (InvocationTargetException e) {
            returnObject = exceptionReply(e, invokedMethod.getReturnType());
        }
        return returnObject;
    }

    /**
     * The default rethrows the wrapper, so handle answers 500; an override may instead return a
     * value of returnType to send as a normal reply.
     */
    protected Object exceptionReply(InvocationTargetException e, Class<?> returnType) throws Exception {
        throw e;
    }
}
