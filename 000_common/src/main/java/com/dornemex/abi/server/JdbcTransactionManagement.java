/*
 * Runs one JDBC transaction per thread, kept in the repository's thread-local Tx, so separate
 * instances on the same thread share it. Every beginRequired must be matched by exactly one end on
 * the same thread.
 */
package com.dornemex.abi.server;

import com.dornemex.abi.common.dao.ITransactionManagement;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * "Required" transactions on the repository: nested begins join the outermost one, whose end
 * commits, or rolls back when any level called markRollback.
 */
public class JdbcTransactionManagement implements ITransactionManagement {

    private final Repository repository;

    public JdbcTransactionManagement(Repository repository) {
        this.repository = repository;
    }

    @Override
    public void beginRequired() {
        Repository.Tx tx = repository.currentTx();
        if (tx != null) {
            // Joining takes no new connection; depth only counts how many ends must still come
            // before the real commit.
            tx.depth++;
            return;
        }
        try {
            Connection connection = repository.borrow();
            connection.setAutoCommit(false);
            tx = new Repository.Tx();
            tx.connection = connection;
            tx.depth = 1;
            repository.setTx(tx);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open a repository transaction", e);
        }
    }

    @Override
    public void markRollback() {
        Repository.Tx tx = repository.currentTx();
        if (tx != null) {
            // With no open transaction the mark is dropped; inside one, it holds for the whole
            // outer transaction, so no inner level can undo it.
            tx.rollbackOnly = true;
        }
    }

    @Override
    public void end() {
        Repository.Tx tx = repository.currentTx();
        // Example: begin, begin, end leaves depth 1 and does nothing; the second end reaches 0 and
        // finishes the transaction. An end with no open transaction is ignored.
        if (tx == null || --tx.depth > 0) {
            return;
        }
        // The Tx is cleared before committing, so even if commit fails the next beginRequired
        // opens a fresh transaction.
        repository.setTx(null);
        try {
            if (tx.rollbackOnly) {
                tx.connection.rollback();
            } else {
                tx.connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot end the repository transaction", e);
        } finally {
            repository.giveBack(tx.connection);
        }
    }
}
