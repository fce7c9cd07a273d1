/*
 * Immutable pair of a transaction management and the repository executor it runs in. It is
 * returned by ICustomDBStrategy.getTXAndDBExecutor so that callers receive both together.
 */
package com.dornemex.abi.common.strategy;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;

/**
 * A repository executor together with the transaction management it runs in.
 */
public class TXDBExecutor {

    /**
     * Neither field is checked for null; the constructor stores whatever it is given.
     */
    private final ITransactionManagement tx;
    private final IDBExecutor dbExecutor;

    public TXDBExecutor(ITransactionManagement tx, IDBExecutor dbExecutor) {
        this.tx = tx;
        this.dbExecutor = dbExecutor;
    }

    public ITransactionManagement getTx() {
        return tx;
    }

    public IDBExecutor getDBExecutor() {
        return dbExecutor;
    }
}
