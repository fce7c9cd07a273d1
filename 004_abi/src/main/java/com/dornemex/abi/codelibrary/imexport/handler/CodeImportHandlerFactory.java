/*
 * Maps each import type to a handler class and creates a new handler on every call by reflection,
 * passing the import context to the class's public constructor that takes an ImportContext. The
 * static block registers the three built-in types, and regist replaces any earlier class for the
 * same type.
 */
package com.dornemex.abi.codelibrary.imexport.handler;

import com.dornemex.abi.codelibrary.imexport.model.ImportContext;
import com.dornemex.abi.codelibrary.imexport.model.ImportType;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName CodeImportHandlerFactory
 * @Description 代码导入执行器工厂
 */
public class CodeImportHandlerFactory {

	private static final Map<ImportType, Class<? extends AbstractCodeImportHandler>> classMap = new HashMap<>(8);

	static {
		regist(ImportType.INITIAL, InitialCodeImportHandler.class);
		regist(ImportType.OVERWRITE, OverrideCodeImportHandler.class);
		regist(ImportType.IGNORE, IgnoreCodeImportHandler.class);
	}

	public static void regist(ImportType importType, Class<? extends AbstractCodeImportHandler> clazz) {
		classMap.put(importType, clazz);
	}

	public static AbstractCodeImportHandler getInstance(ImportType importType, ImportContext importContext) {
		try {
			Class<? extends AbstractCodeImportHandler> clazz = classMap.get(importType);
			Constructor<? extends AbstractCodeImportHandler> constructor = clazz.getConstructor(ImportContext.class);
			return constructor.newInstance(importContext);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
