/*
 * Maps each FromType task source to a handler class and creates handlers by reflection. The static
 * block registers the built-in types once, when the class loads. registerHandler adds only types
 * that are not yet mapped, so built-ins cannot be replaced. newPrepareHandlerInstance needs the
 * class to have a public constructor that takes a single IPrepareDataContext.
 */
package com.dornemex.abi.preparedata.handler;

import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.preparedata.handler.box.BoxPrepareDataHandler;
import com.dornemex.abi.preparedata.handler.dsbref.DsbRefPrepareDataHandler;
import com.dornemex.abi.preparedata.handler.publish.PublishedPrepareDataHandler;
import com.dornemex.abi.preparedata.handler.subject.SubjectPrepareDataHandler;
import com.dornemex.abi.preparedata.handler.timingpush.EmailTimingPushPrepareDataHandler;
import com.dornemex.abi.preparedata.handler.timingpush.RobotTimingPushPrepareDataHandler;
import com.dornemex.abi.preparedata.preparedatacontext.IPrepareDataContext;
import com.dornemex.abi.preparedata.task.FromType;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * 多种任务的准备数据类
 */
public class PrepareDataHandlerFactory
{
    
    /**
     * A shared static map, filled first by the static block below and then by registerHandler.
     */
    private static Map<FromType, Class<? extends AbstractPrepareDataHandler>> handlerMap = new HashMap<FromType, Class<? extends AbstractPrepareDataHandler>>();
    
    static
    {
        handlerMap.put(FromType.subject, SubjectPrepareDataHandler.class);
        handlerMap.put(FromType.box, BoxPrepareDataHandler.class);
        handlerMap.put(FromType.publish, PublishedPrepareDataHandler.class);
        handlerMap.put(FromType.dsbRef, DsbRefPrepareDataHandler.class);
        handlerMap.put(FromType.timingPushEmail,
                EmailTimingPushPrepareDataHandler.class);
        handlerMap.put(FromType.timingPushRobot,
                RobotTimingPushPrepareDataHandler.class);
    }
    
    /**
     * 注册处理类，如果已有，则忽略
     */
    public static void registerHandler(FromType fromType,
            Class<? extends AbstractPrepareDataHandler> clazz)
    {
        // An existing mapping wins; registering a second class for the same type is silently
        // ignored.
        if (handlerMap.get(fromType) == null)
        {
            handlerMap.put(fromType, clazz);
        }
    }
    
    /**
     * 创建准备数据handler
     */
    public static AbstractPrepareDataHandler newPrepareHandlerInstance(
            FromType fromType, IPrepareDataContext prepareDataContext)
            throws PrepareDataException
    {
        Class<? extends AbstractPrepareDataHandler> clazz = handlerMap
                .get(fromType);
        // An unknown type raises an unchecked RuntimeException rather than the declared
        // PrepareDataException, so callers that catch only the latter do not handle it.
        if (null == clazz)
        {
            throw new RuntimeException("unknown formtype:" + fromType);
        }
        try
        {
            // getConstructor finds only public constructors. A missing constructor, an exception
            // inside the constructor or a failed cast is each wrapped in a PrepareDataException
            // that names the type.
            Constructor<?> con = clazz
                    .getConstructor(IPrepareDataContext.class);
            return (AbstractPrepareDataHandler) con
                    .newInstance(prepareDataContext);
        }
        catch (Exception e)
        {
            throw new PrepareDataException("create data prepare instance error:"
                    + fromType, e);
        }
    }
}
