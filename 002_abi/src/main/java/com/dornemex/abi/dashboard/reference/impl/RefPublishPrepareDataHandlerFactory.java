/*
 * Maps publish sources to prepare-data handler classes, with subject preregistered to
 * SubjectHandler. createPublishHandler builds an instance through the no-arg constructor and
 * injects the executor and user context, but no transaction.
 */
package com.dornemex.abi.dashboard.reference.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.dashboard.reference.AbstractPublishPrepareDataHandler;
import com.dornemex.abi.publish.model.PublishSourceEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * 创建发布时的数据预处理器
 */
public class RefPublishPrepareDataHandlerFactory {

	private static Map<PublishSourceEnum, Class<? extends AbstractPublishPrepareDataHandler>> map = new HashMap<PublishSourceEnum, Class<? extends AbstractPublishPrepareDataHandler>>();

	// 注册一下默认的handler
	static {
		map.put(PublishSourceEnum.subject, SubjectHandler.class);
	}

	/**
	 * The package-private constructor limits instantiation to this package; all members are
	 * static.
	 */
	RefPublishPrepareDataHandlerFactory() {

	}
	
	/**
	 * 注册publishRefType
	 */
	public static void registerPublishRefHandler(PublishSourceEnum publishSourceEnum, Class<? extends AbstractPublishPrepareDataHandler> clazz) {
        // The first registration for a source wins; later ones are ignored.
        if (map.get(publishSourceEnum) == null){
        	map.put(publishSourceEnum, clazz);
        }
	}

	/**
	 * 创建发布处理器的工厂函数
	 */
	public static AbstractPublishPrepareDataHandler createPublishHandler(PublishSourceEnum publishSourceEnum, 
			                                          IDBExecutor dbExecutor,
			                                          UserContext userContext) {
		Class<? extends AbstractPublishPrepareDataHandler> clazz = map.get(publishSourceEnum);
		// An unregistered source returns null rather than throwing, so callers must check for
		// null.
		if (clazz == null) {
			return null;
		} else {
			AbstractPublishPrepareDataHandler instance;
			try {
				// Reflection failures are rethrown as unchecked RuntimeExceptions.
				instance = clazz.newInstance();
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			instance.setDBExecutor(dbExecutor);
			instance.setUserContext(userContext);
			return instance;
		}

	}
}
