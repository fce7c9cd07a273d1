/*
 * Maps integer publish target types to public constructors of AbstractPublishTargetDomain
 * subclasses, so callers can build the matching domain object for a target type at runtime. A type
 * must first be registered through registPublishTargetDomain before createPublishTargetDomain can
 * return anything for it. The static map is the only state shared between the two.
 */
package com.dornemex.abi.publish.target;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.schedule.IScheduleEngine;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p>Title:PublishTargetDomainFactory </p>
 * <p>Description: 发布目标领域类工厂</p>
 *
 */
public class PublishTargetDomainFactory {
    /**
     * A plain HashMap with no synchronization; registering a type a second time replaces its
     * earlier constructor.
     */
    private static final Map<Integer, Constructor<? extends AbstractPublishTargetDomain>> PUBLISH_TARGET_DOMAIN_CLASS_MAP
            = new HashMap<Integer, Constructor<? extends AbstractPublishTargetDomain>>();

    PublishTargetDomainFactory() {
    }

    /**
     * Returns the live key set of the map, so registrations made later also appear in it.
     */
    public static Set<Integer> getPublishTargetKey() {
        return PUBLISH_TARGET_DOMAIN_CLASS_MAP.keySet();
    }

    public static AbstractPublishTargetDomain createPublishTargetDomain(UserContext userContext,
                                                                        ITransactionManagement tx, IDBExecutor iDBExecutor, IScheduleEngine scheduleEngine, Integer targetType) {
        Constructor<? extends AbstractPublishTargetDomain> constructor = PublishTargetDomainFactory.PUBLISH_TARGET_DOMAIN_CLASS_MAP.get(targetType);
        // An unregistered type, including a null targetType, yields null rather than an exception,
        // so callers must check the result.
        if (constructor == null) {
            return null;
        }

        try {
            return constructor.newInstance(userContext, tx, iDBExecutor, scheduleEngine);
        } catch (Exception e) {
            // Any reflective failure, including an exception thrown inside the subclass
            // constructor, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public static void registPublishTargetDomain(int targetType, Class<? extends AbstractPublishTargetDomain> clazz) {
        try {
            // Finds only a public constructor taking exactly these four types in this order, so a
            // subclass without one fails here at registration rather than at creation.
            Constructor<? extends AbstractPublishTargetDomain> constructor = clazz.getConstructor(UserContext.class,
                    ITransactionManagement.class, IDBExecutor.class, IScheduleEngine.class);
            PublishTargetDomainFactory.PUBLISH_TARGET_DOMAIN_CLASS_MAP.put(targetType, constructor);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
