/*
 * Builds JDBC executors and transaction managers over one repository, making new objects on each
 * call. The managers hold nothing but the repository, whose per-thread Tx they share, so a manager
 * from createTransactionManageMent and one inside a TXDBExecutor join the same transaction on one
 * thread.
 */
package com.dornemex.abi.server;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.strategy.ICustomDBStrategy;
import com.dornemex.abi.common.strategy.TXDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.strategy.transaction.ITransactionFactoryStrategy;

/**
 * Hands the repository to work that runs outside a request.
 */
public class RepositoryDBStrategy implements ICustomDBStrategy, ITransactionFactoryStrategy {

    private final Repository repository;

    public RepositoryDBStrategy(Repository repository) {
        this.repository = repository;
    }

    @Override
    public IDBExecutor getDBExecutor() {
        return new JdbcDBExecutor(repository);
    }

    @Override
    public TXDBExecutor getTXAndDBExecutor() {
        return new TXDBExecutor(new JdbcTransactionManagement(repository), new JdbcDBExecutor(repository));
    }

    @Override
    public ITransactionManagement createTransactionManageMent() {
        return new JdbcTransactionManagement(repository);
    }
}
