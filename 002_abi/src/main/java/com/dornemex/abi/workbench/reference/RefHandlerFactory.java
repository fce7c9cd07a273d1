/*
 * Keeps a static registry from handler kind to the constructor that takes a user context, a DB
 * executor and transaction management, and builds handlers from it. register must run for a kind
 * before newRefHandler can build that kind. Registering a kind again replaces its constructor.
 */
package com.dornemex.abi.workbench.reference;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.workbench.model.RefHandlerType;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class RefHandlerFactory {
    private static Map<RefHandlerType, Constructor<? extends AbstractRefHandler>> map;

    static {
        map = new HashMap<>();
    }

    public static void register(RefHandlerType type, Class<? extends AbstractRefHandler> clazz) {
        Constructor<? extends AbstractRefHandler> constructor = null;
        try {
            // A class without this exact public constructor fails at registration, with the error
            // wrapped in a RuntimeException.
            constructor = clazz.getConstructor(UserContext.class,IDBExecutor.class, ITransactionManagement.class);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        map.put(type, constructor);
    }

    public static AbstractRefHandler newRefHandler(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx, RefHandlerType type) {
        Constructor<? extends AbstractRefHandler> constructor = map.get(type);
        // An unregistered kind returns null instead of throwing.
        if (constructor == null) return null;
        try {
            return constructor.newInstance(userContext, dbExecutor, tx);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
