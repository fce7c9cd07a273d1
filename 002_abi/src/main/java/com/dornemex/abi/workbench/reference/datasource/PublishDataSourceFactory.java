/*
 * Maps publish source types to generator classes and creates a generator for a type by reflection.
 * The map is static, so a registration is seen by all later calls, and a type must be registered
 * before a generator can be created for it.
 */
package com.dornemex.abi.workbench.reference.datasource;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.publish.model.PublishSourceEnum;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class PublishDataSourceFactory {

    private static Map<PublishSourceEnum, Class<? extends AbstractPublishDataSourceGenerator>> map = new HashMap<>();

    /**
     * The first registration wins, and registering an already-mapped type again is ignored.
     */
    public static void register(PublishSourceEnum type, Class<? extends AbstractPublishDataSourceGenerator> clazz) {
        if (map.get(type) != null) {
            return;
        }
        map.put(type, clazz);
    }

    public static AbstractPublishDataSourceGenerator newPublishDataSourceGenerator(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx, PublishSourceEnum type) {
        // An unregistered type yields null rather than an exception.
        Class<? extends AbstractPublishDataSourceGenerator> clazz = map.get(type);
        if (clazz == null) {
            return null;
        }
        try {
            // The class needs a public constructor taking exactly UserContext, IDBExecutor and
            // ITransactionManagement, as both shown generators declare.
            Constructor<? extends AbstractPublishDataSourceGenerator> constructor = clazz.getConstructor(UserContext.class, IDBExecutor.class, ITransactionManagement.class);
            return constructor.newInstance(userContext, dbExecutor, tx);
        } catch (Exception e) {
            // A missing constructor, a failed instantiation or an exception thrown by the
            // constructor all surface as an unchecked exception that wraps the cause.
            throw new RuntimeException(e);
        }
    }
}
