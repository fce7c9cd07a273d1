/*
 * Maps each publish source type to a handler class and creates handlers by reflection. The
 * registry is a static map shared by all callers and is seeded with the subject source when the
 * class loads.
 */
package com.dornemex.abi.preparedata.handler.publish;

import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.preparedata.handler.subject.SubjectPrepareDataHandler;
import com.dornemex.abi.preparedata.preparedatacontext.IPrepareDataContext;
import com.dornemex.abi.publish.model.PublishSourceEnum;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * 根据发布来源类型获取发布数据准备句柄的工厂类，可以通过工厂类完成新开发的发布来源类型与句柄的注册工作
 * 
 */
public class PublishPrepareDataHandleFactory {

	private static Map<PublishSourceEnum, Class<? extends IPublishDataPrepareHandler>> publishPrepareHandlerMap = new HashMap<PublishSourceEnum, Class<? extends IPublishDataPrepareHandler>>();

	static {
		publishPrepareHandlerMap.put(PublishSourceEnum.subject, SubjectPrepareDataHandler.class);
	}

	/**
	 * 每当新增一种发布来源类型，需要注册发布数据准备方法（已注册的类型不会被覆盖）
	 */
	public static void registerPublishedHandler(PublishSourceEnum publishSourceEnum, Class<? extends IPublishDataPrepareHandler> clazz) {

		// The first registration wins. A source that already has a class, including the built-in
		// subject entry, keeps it, and the new class is silently ignored.
		if (publishPrepareHandlerMap.get(publishSourceEnum) == null) {

			publishPrepareHandlerMap.put(publishSourceEnum, clazz);
		}
	}

	public static IPublishDataPrepareHandler newPublishedDataPrepareHandler(PublishSourceEnum publishSourceEnum, IPrepareDataContext prepareDataContext) throws PrepareDataException {

		Class<? extends IPublishDataPrepareHandler> clazz = publishPrepareHandlerMap.get(publishSourceEnum);

		if (null == clazz) {

			// An unregistered source yields null rather than an exception;
			// PublishedPrepareDataHandler turns that into an unsupported-source error.
			return null;
		}
		try {
			// The class needs a public constructor that takes exactly one IPrepareDataContext. A
			// missing constructor or a failure inside it is wrapped in a PrepareDataException that
			// names the source.
			Constructor<?> con = clazz.getConstructor(IPrepareDataContext.class);
			return (IPublishDataPrepareHandler) con.newInstance(prepareDataContext);
		} catch (Exception e) {

			throw new PrepareDataException("create publish data prepare instance error:" + publishSourceEnum, e);
		}
	}
}
