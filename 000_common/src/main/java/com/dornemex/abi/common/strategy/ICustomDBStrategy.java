/*
 * Strategy that hands out repository executors, alone or paired with their transaction management.
 */
package com.dornemex.abi.common.strategy;

import com.dornemex.abi.common.dao.IDBExecutor;

/**
 * Gives work outside a request (tasks, listeners) access to the repository.
 */
public interface ICustomDBStrategy extends ICustomStrategy {

    IDBExecutor getDBExecutor();

    TXDBExecutor getTXAndDBExecutor();
}
