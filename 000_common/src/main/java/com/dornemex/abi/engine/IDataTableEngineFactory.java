/*
 * Plugs in a database kind: each factory builds an IDataTableEngine bound to the IDBExecutor it is
 * given.
 */
package com.dornemex.abi.engine;

import com.dornemex.abi.common.dao.IDBExecutor;

/**
 * Makes the data table engine that works with the given repository access. Registered with
 * CustomStrategyRegistrar.
 */
public interface IDataTableEngineFactory {

    IDataTableEngine create(IDBExecutor dbExecutor);
}
