/*
 * Keeps a static map from reference type to handler class and builds configured handlers from it.
 * createHandler instantiates the mapped class reflectively, passing the type to a RefTypeEnum
 * constructor for qingcenter/appmenu types and using the no-arg constructor otherwise. Unmapped
 * types yield an UnsupportedWidgetSourceHandler. registerRefHandler can add mappings at runtime
 * but never replaces an existing one.
 */
package com.dornemex.abi.dashboard.reference.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.dashboard.reference.AbstractRefHandler;
import com.dornemex.abi.dashboard.reference.IRefHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.EnumMap;
import java.util.Map;

/**
 * 引用处理器工厂类，维护引用类型与引用处理器类之间的映射关系，并创建引用处理器对象
 */
public class RefHandlerFactory {

    /**
     * This map is shared by every caller of the factory, so runtime registrations affect all later
     * createHandler and isSupport calls.
     */
    private static Map<RefTypeEnum, Class<? extends AbstractRefHandler>> map = new EnumMap<RefTypeEnum, Class<? extends AbstractRefHandler>>(RefTypeEnum.class);
    
    static {
        map.put(RefTypeEnum.picture, PictureHandler.class);
        map.put(RefTypeEnum.subject, SubjectHandler.class);
        map.put(RefTypeEnum.card, CardHandler.class);
        map.put(RefTypeEnum.qingcenter, QingCenterHandler.class);
        // Both types map to the same class; the constructor argument tells each instance which
        // type it serves.
        map.put(RefTypeEnum.qingcenter_qing, QingCenterHandler.class);
    }

    /**
     * 工厂方法，用来根据引用类型获得对应的引用处理器
     * 
     * @param typeEnum 引用类型
     * @param dbExecutor 数据库执行器
     * @param userContext 用户信息
	 * @param tx 数据库事务管理器
     * @return IRefHandler接口实现类
     */
    public static IRefHandler createHandler(RefTypeEnum typeEnum, IDBExecutor dbExecutor,
                                            UserContext userContext,
                                            ITransactionManagement tx) {
        Class<? extends AbstractRefHandler> clazz = map.get(typeEnum);
        AbstractRefHandler instance;
        try {
            if (clazz != null) {
                // 多来源的引用类型通过带引用类型参数的构造器创建
                if(isMultipleSources(typeEnum)) {
                	// QingCenterHandler declares only a RefTypeEnum constructor, so its types must
                	// pass isMultipleSources or instantiation fails.
                	Constructor<? extends AbstractRefHandler> constructor = clazz.getDeclaredConstructor(RefTypeEnum.class);
                	instance = (AbstractRefHandler) constructor.newInstance(typeEnum);
                } else {
                	instance = clazz.newInstance();
                }
            } else {
                // 返回的是不支持类型的WidgetSourceHandler
                instance = new UnsupportedWidgetSourceHandler();
            }
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			 throw new RuntimeException(e);
		}
        // Every returned handler, including the unsupported fallback, receives these three
        // dependencies.
        instance.setDBExecutor(dbExecutor);
        instance.setUserContext(userContext);
        instance.setTx(tx);
        return instance;
    }

    /**
     * 注册引用处理器，已注册的引用类型不会被覆盖
     */
    public static void registerRefHandler(RefTypeEnum refType, Class<? extends AbstractRefHandler> clazz) {
        // The first registration for a type wins; later calls for that type are ignored.
        if (map.get(refType) == null){
            map.put(refType, clazz);
        }
    }

    public static boolean isSupport(RefTypeEnum refType) {
        return map.get(refType) != null;
    }
    
    /**
     * 判断引用类型是否为多来源类型（qingcenter或appmenu）
     */
    private static boolean isMultipleSources(RefTypeEnum refType) {
    	boolean isMultipleSources = false;
    	String refTypeStr = refType.toPersistance();
    	// The match is a substring test on the persisted form, so any type whose string contains
    	// either word counts as multi-source.
    	if(refTypeStr.contains("qingcenter")
    			|| refTypeStr.contains("appmenu")) {
    		isMultipleSources = true;
    	}
    	return isMultipleSources;
    }

}
