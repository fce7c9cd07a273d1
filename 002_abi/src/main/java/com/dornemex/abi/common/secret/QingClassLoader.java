/*
 * Calls a public static method of a class looked up by name in the given class loader.
 */
package com.dornemex.abi.common.secret;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Loads a class by name through the given class loader and calls one of its static methods. The
 * exception thrown by the called method reaches the caller unwrapped.
 */
public class QingClassLoader {

    private QingClassLoader() {
    }

    public static Object invokeInStaticMethod(ClassLoader classLoader, String className, String methodName,
            Class<?>[] paramTypes, Object[] args) throws Throwable {
        // Passing true runs the class's static initialisers when it is first loaded. getMethod
        // finds only public methods, including inherited ones.
        Class<?> clazz = Class.forName(className, true, classLoader);
        Method method = clazz.getMethod(methodName, paramTypes);
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            // Rethrows the called method's own exception. Lookup failures such as
            // ClassNotFoundException or NoSuchMethodException are not caught here and propagate
            // unchanged.
            throw e.getCause() != null ? e.getCause() : e;
        }
    }
}
