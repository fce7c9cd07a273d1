/*
 * Implemented by services that run repository SQL, so they receive the transaction manager and the
 * executor.
 */
package com.dornemex.abi.common.dao;

/**
 * A service that works on the repository: the dispatcher hands it the transaction and executor.
 */
public interface IDBAccessable {

    void setTx(ITransactionManagement tx);

    void setDBExecutor(IDBExecutor dbExecutor);
}
