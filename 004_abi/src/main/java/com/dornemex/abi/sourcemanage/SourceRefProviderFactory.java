/*
 * Holds one registered DAO class and builds a new instance per call, wired to the given executor;
 * until regist runs, getSourceRefDao returns null.
 */
package com.dornemex.abi.sourcemanage;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.sourcemanage.dao.SourceRefDao;

public class SourceRefProviderFactory {

	private SourceRefProviderFactory() {

	}

	private static Class<SourceRefDao> sourceRefClass;

	public static synchronized void regist(Class<SourceRefDao> clazz) {
		sourceRefClass = clazz;
	}

	public final static SourceRefDao getSourceRefDao(IDBExecutor dbExecutor) throws InstantiationException, IllegalAccessException {
		if (sourceRefClass == null) {
			return null;
		}
		// Needs an accessible no-arg constructor.
		SourceRefDao sourceref = sourceRefClass.newInstance();
		sourceref.setDBExecutor(dbExecutor);
		return sourceref;
	}

}
