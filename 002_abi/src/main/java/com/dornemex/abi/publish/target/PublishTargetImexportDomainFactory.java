/*
 * Registry that maps integer publish target types to the four-argument constructor (UserContext,
 * ITransactionManagement, IDBExecutor, IScheduleEngine) of an AbstractPublishTargetImexportDomain
 * subclass. registPublishTargetDomain must run for a type before createPublishTargetImexportDomain
 * can build an instance for it. The map is static, so registrations are shared by every caller.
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
 * 发布目标导入导出domain工厂<br>
 *  Publish Target Domain Factory
 */
public class PublishTargetImexportDomainFactory {

    /**
     * Package-private, so instances cannot be made outside this package; every member is static.
     */
    PublishTargetImexportDomainFactory() {
    }

    /**
     * 获得工厂的有效值的key,用于取得发布工厂实现
     *
     * @return 已注册的发布目标类型
     */
    public static Set<Integer> getPublishTargetKey() {
        // Returns the map's live key view, so it reflects later registrations, and removing a key
        // from it also removes that mapping.
        return PUBLISH_TARGET_DOMAIN_CLASS_MAP.keySet();
    }

    /**
     * 根据配置，取得发布对象
     * @param userContext 用户上下文
     * @param tx 事务
     * @param iDBExecutor 数据库操作
     * @param scheduleEngine 调度引擎
     * @param publishTargetType 发布类型
     * @return AbstractPublishTargetImexportDomain，未注册时返回null
     */
    public static AbstractPublishTargetImexportDomain createPublishTargetImexportDomain(UserContext userContext,
            ITransactionManagement tx, IDBExecutor iDBExecutor, IScheduleEngine scheduleEngine,
            Integer publishTargetType) {
        Constructor<? extends AbstractPublishTargetImexportDomain> constructor = PUBLISH_TARGET_DOMAIN_CLASS_MAP
                .get(publishTargetType);
        // A type that was never registered, or a null type, yields null rather than an error.
        if (constructor == null) {
            return null;
        }

        try {
            // Each call builds a new domain. Reflection or constructor failures are rethrown as an
            // unchecked RuntimeException.
            return constructor.newInstance(userContext, tx, iDBExecutor, scheduleEngine);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 注册到工厂
     * @param targetType 发布类型
     * @param clazz 相关domain
     */
    public static void registPublishTargetDomain(int targetType,
            Class<? extends AbstractPublishTargetImexportDomain> clazz) {
        try {
            // Looks up the public constructor with exactly these four parameter types. A class
            // without it fails here, at registration time, not later at creation.
            Constructor<? extends AbstractPublishTargetImexportDomain> constructor = (Constructor<? extends AbstractPublishTargetImexportDomain>) clazz
                    .getConstructor(UserContext.class, ITransactionManagement.class, IDBExecutor.class, IScheduleEngine.class);
            // Registering the same type again replaces the earlier constructor.
            PUBLISH_TARGET_DOMAIN_CLASS_MAP.put(targetType, constructor);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 发布目标类型与domain构造器的映射
     */
    private static Map<Integer, Constructor<? extends AbstractPublishTargetImexportDomain>> PUBLISH_TARGET_DOMAIN_CLASS_MAP = new HashMap<Integer,
            Constructor<? extends AbstractPublishTargetImexportDomain>>();
}
