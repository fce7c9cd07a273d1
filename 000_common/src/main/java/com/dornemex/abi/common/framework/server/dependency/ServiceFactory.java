/*
 * Static registry from request path to service class, shared by all threads through a
 * ConcurrentHashMap. Registering a path again replaces its class, an unregistered path yields
 * null, and a null path or class throws.
 */
package com.dornemex.abi.common.framework.server.dependency;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binds a request path such as /abi/subject.do to the service class that answers it; the server
 * makes a new instance of the class for every request.
 */
public class ServiceFactory {

    private static final Map<String, Class<?>> SERVICES = new ConcurrentHashMap<String, Class<?>>();

    public static void regist(String path, Class<?> serviceClass) {
        SERVICES.put(path, serviceClass);
    }

    public static Class<?> getServiceClass(String path) {
        return SERVICES.get(path);
    }
}
