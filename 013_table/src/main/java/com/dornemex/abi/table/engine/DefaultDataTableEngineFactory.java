/*
 * Creates a new DefaultDataTableEngine around the given executor on every call, so engines never
 * share their lazily built DAOs.
 */
package com.dornemex.abi.table.engine;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.engine.IDataTableEngine;
import com.dornemex.abi.engine.IDataTableEngineFactory;

/**
 * IDataTableEngineFactory 的默认实现。
 */
public class DefaultDataTableEngineFactory implements IDataTableEngineFactory {

	@Override
	public IDataTableEngine create(IDBExecutor dbExecutor) {
		return new DefaultDataTableEngine(dbExecutor);
	}
}
