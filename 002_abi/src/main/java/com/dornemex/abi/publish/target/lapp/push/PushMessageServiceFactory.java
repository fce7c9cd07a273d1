/*
 * Maps each push target type to the public constructor of a push message service class and creates
 * service instances through it. The static block registers four target types when the class loads.
 * Registration looks up a constructor taking UserContext, ITransactionManagement, IDBExecutor and
 * IScheduleEngine, so a class without one fails when it is registered, not when an instance is
 * created. Creation finds the constructor for the type and calls it with the caller's four
 * collaborators. The map is static, so every caller shares it.
 */
package com.dornemex.abi.publish.target.lapp.push;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.publish.model.PushTargetType;
import com.dornemex.abi.publish.target.lapp.push.chatrobot.dingding.DingDingRobotPushMessageService;
import com.dornemex.abi.publish.target.lapp.push.chatrobot.wxqyh.WxqyhRobotPushMessageService;
import com.dornemex.abi.publish.target.lapp.push.chatrobot.yzj.YZJRobotPushMessageService;
import com.dornemex.abi.publish.target.lapp.push.missioncloud.MissionCloudPushMessageService;
import com.dornemex.abi.schedule.IScheduleEngine;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class PushMessageServiceFactory {

    /**
     * Keyed by target type; registering a type again replaces the earlier constructor, because put
     * overwrites.
     */
    private static Map<PushTargetType, Constructor<? extends AbstractPushMessageService>> robotPushMessageServiceClassMap = new HashMap<PushTargetType, Constructor<? extends AbstractPushMessageService>>();

    static {
        // A registration failure here throws out of the static initializer, so the class fails to
        // load with an ExceptionInInitializerError.
        registPushMessageServcie(PushTargetType.YZJ_ROBOT, YZJRobotPushMessageService.class);
        registPushMessageServcie(PushTargetType.WXQYH_ROBOT, WxqyhRobotPushMessageService.class);
        registPushMessageServcie(PushTargetType.MISSION_CLOUD_SERVICE_ACCOUNT, MissionCloudPushMessageService.class);
        registPushMessageServcie(PushTargetType.DINGDING_ROBOT, DingDingRobotPushMessageService.class);
    }

    public static void registPushMessageServcie(PushTargetType pushTargetType, Class<? extends AbstractPushMessageService> clazz) {
        try {
            // getConstructor finds only public constructors whose parameter types match exactly,
            // in this order.
            Constructor<? extends AbstractPushMessageService> constructor = clazz.getConstructor(new Class[] {UserContext.class, ITransactionManagement.class, IDBExecutor.class, IScheduleEngine.class});
            robotPushMessageServiceClassMap.put(pushTargetType, constructor);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }

    }

    /**
     * Returns null for a type that has no registered constructor. A failure while instantiating is
     * rethrown as a RuntimeException, and that includes an exception thrown by the constructor
     * itself, which reflection wraps.
     */
    public static AbstractPushMessageService createPushMessageServcie(PushTargetType pushTargetType, UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
        Constructor<? extends AbstractPushMessageService> constructor = robotPushMessageServiceClassMap.get(pushTargetType);
        if (constructor == null) {
            return null;
        } else {
            try {
                return constructor.newInstance(userContext, tx, dbExecutor, scheduleEngine);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

}
