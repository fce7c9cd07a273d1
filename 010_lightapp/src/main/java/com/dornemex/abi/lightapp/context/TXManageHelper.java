/*
 * Static wrappers that forward begin, rollback marking and end to the transaction manager bound to
 * the current thread in ContextManager. setCurrentTransactionManagement must have run on this
 * thread first, or each call throws a NullPointerException. Calls pair up: beginRequired, an
 * optional markRollback, then end.
 */
package com.dornemex.abi.lightapp.context;

import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;

/**
 * 处理事务帮助类
 * 
 */
public class TXManageHelper {

    /**
     * 启动一个事务，如果已经有一个现成正在运行，就挂接到同一个事务
     * 
     * @throws AbstractIntegratedException
     */
    public static void beginRequired() throws AbstractIntegratedException {
        ITransactionManagement tx = ContextManager.getCurrentTransactionManagement();
        tx.beginRequired();
    }

    /**
     * 标识为回滚
     */
    public static void markRollback() {
        ITransactionManagement tx = ContextManager.getCurrentTransactionManagement();
        tx.markRollback();
    }

    /**
     * 事务结束，如果标识回滚则不提交事务
     */
    public static void end() {
        ITransactionManagement tx = ContextManager.getCurrentTransactionManagement();
        tx.end();
    }
}
