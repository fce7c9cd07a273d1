/*
 * Each beginRequired needs one matching end, usually in a finally block, and a failing level calls
 * markRollback before its end.
 */
package com.dornemex.abi.common.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;

/**
 * Transactions of the current thread: beginRequired joins the open transaction or opens one, end
 * closes the level it opened, committing the outermost unless a level marked it for rollback.
 */
public interface ITransactionManagement {

    void beginRequired() throws AbstractIntegratedException;

    void markRollback();

    void end();
}
