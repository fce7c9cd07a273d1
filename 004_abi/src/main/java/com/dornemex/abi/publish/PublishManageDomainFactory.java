/*
 * Builds publish-management domain objects by target type from a static registry of constructors.
 * Registration looks up a constructor that takes a user context, transaction management, a DB
 * executor and a schedule engine, and stores it under the type. Lookup invokes that constructor
 * with the same four collaborators, so a type must be registered before getPublishManageDomain is
 * asked for it.
 */
package com.dornemex.abi.publish;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.publish.domain.AbstractPublishManageDomain;
import com.dornemex.abi.schedule.IScheduleEngine;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class PublishManageDomainFactory {

    /**
     * Static state shared by every caller. Registering the same type again replaces the earlier
     * constructor.
     */
    private static Map<Integer, Constructor<? extends AbstractPublishManageDomain>> publishManageDomainClassMap = new HashMap<>();

    public static AbstractPublishManageDomain getPublishManageDomain(Integer targetType, UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor, IScheduleEngine scheduleEngine){

        Constructor<? extends AbstractPublishManageDomain> constructor = publishManageDomainClassMap.get(targetType);
        // An unregistered type yields null rather than an exception, so callers must check the
        // result.
        if(constructor == null){
            return null;
        }

        try{
            return constructor.newInstance(userContext,tx,dbExecutor,scheduleEngine);
        } catch (Exception e) {
            // Reflection failures are rethrown unchecked, including exceptions thrown inside the
            // domain's own constructor.
            throw new RuntimeException(e);
        }

    }

    public static void registPublishManageDomain(Integer publishType , Class<? extends AbstractPublishManageDomain> clazz){

        try {
            // getConstructor finds only a public constructor with exactly these four parameter
            // types. A class without one fails registration with a RuntimeException that carries
            // the reflection message.
            Constructor<? extends AbstractPublishManageDomain> constructor =
                    clazz.getConstructor(UserContext.class, ITransactionManagement.class, IDBExecutor.class,
                                         IScheduleEngine.class);

            publishManageDomainClassMap.put(publishType, constructor);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }

    }

}
