/*
 * Factory strategy for transaction managers used outside a request.
 */
package com.dornemex.abi.common.strategy.transaction;

import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.strategy.ICustomStrategy;

/**
 * Creates transaction managers for work outside a request; each call gives a new one, owned by the
 * caller.
 */
public interface ITransactionFactoryStrategy extends ICustomStrategy {

    /**
     * Callers own the returned manager, so they must also end it.
     */
    ITransactionManagement createTransactionManageMent();
}
