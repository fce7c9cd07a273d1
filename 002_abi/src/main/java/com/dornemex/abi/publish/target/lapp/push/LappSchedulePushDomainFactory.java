/*
 * Maps each push target type to the public four-argument constructor of its schedule push domain
 * and creates a new domain per request. The constructor is looked up at registration time, so a
 * class without a matching public constructor fails while the static block runs rather than at
 * creation. Three robot types share one domain class, and the service-account type uses another.
 */
package com.dornemex.abi.publish.target.lapp.push;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.publish.model.PushTargetType;
import com.dornemex.abi.publish.target.lapp.push.chatrobot.ChatRobotSchedulePushDomain;
import com.dornemex.abi.publish.target.lapp.push.missioncloud.MissonCloudSchedulePushDomain;
import com.dornemex.abi.schedule.IScheduleEngine;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class LappSchedulePushDomainFactory {

    /**
     * Holds constructors rather than instances, so every createDomain call returns a new object; a
     * later register call for the same type replaces the earlier entry.
     */
    private static  Map<PushTargetType, Constructor<? extends AbstractLappSchedulePushDomain>> LAPP_SCHEDULE_PUSH_DOMAIN_CLASS_MAP = new HashMap<>();

    static {
        //云之家机器人定时配置对象
        register(PushTargetType.YZJ_ROBOT, ChatRobotSchedulePushDomain.class);
        //企业微信机器人定时配置对象
        register(PushTargetType.WXQYH_ROBOT, ChatRobotSchedulePushDomain.class);
        //服务号定时配置对象
        register(PushTargetType.MISSION_CLOUD_SERVICE_ACCOUNT, MissonCloudSchedulePushDomain.class);
        //钉钉机器人定时配置对象
        register(PushTargetType.DINGDING_ROBOT, ChatRobotSchedulePushDomain.class);
    }

    public static AbstractLappSchedulePushDomain createDomain(PushTargetType pushTargetType, UserContext userContext,
                                                              ITransactionManagement tx, IDBExecutor dbExecutor,
                                                              IScheduleEngine scheduleEngine) {
        // An unregistered type returns null rather than throwing, so callers must check the
        // result.
        Constructor<? extends AbstractLappSchedulePushDomain> constructor = LAPP_SCHEDULE_PUSH_DOMAIN_CLASS_MAP.get(pushTargetType);
        if(constructor == null) {
            return null;
        }

        try {
            // The argument order must match the constructor signature looked up in register.
            return constructor.newInstance(userContext,tx, dbExecutor, scheduleEngine);
        } catch (Exception e) {
            // Reflective failures, including an exception thrown inside the constructor, are
            // rethrown unchecked with the original as cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static void register(PushTargetType pushTargetType, Class<? extends AbstractLappSchedulePushDomain> clazz) {
        try {
            // getConstructor finds public constructors only, with exactly these four parameter
            // types in this order.
            Constructor<? extends AbstractLappSchedulePushDomain> constructor = clazz.getConstructor(UserContext.class,ITransactionManagement.class, IDBExecutor.class, IScheduleEngine.class);
            LAPP_SCHEDULE_PUSH_DOMAIN_CLASS_MAP.put(pushTargetType, constructor);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
