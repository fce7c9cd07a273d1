/*
 * Holds per-request state in thread-locals: the LappContext with the user, the current database
 * executor and the transaction manager, each read back by static getters on the same thread.
 * Values set on one thread are invisible to others. Because a worker thread can run later
 * requests, remove must be called when a request ends, or the next request on that thread sees
 * stale values. The i18n context is the exception: a single static shared by all threads and
 * created lazily.
 */
package com.dornemex.abi.lightapp.context;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.lightapp.i18n.DefaultI18nContext;
import com.dornemex.abi.lightapp.i18n.II18nContext;

/**
 * 上下文管理类
 * 
 */
public class ContextManager {

    /**
     * LappContext
     */
    private static final ThreadLocal<LappContext> LAPP_CONTEXT_THREAD_LOCAL = new ThreadLocal<LappContext>();

    private static final ThreadLocal<IDBExecutor> IDB_EXECUTOR_THREAD_LOCAL = new ThreadLocal<IDBExecutor>();

    private static final ThreadLocal<ITransactionManagement> currentTransactionManagement = new ThreadLocal<ITransactionManagement>();

    /**
     * Shared across all threads, unlike the thread-locals above; setIi18nContext replaces it for
     * everyone.
     */
    private static II18nContext ii18nContext;

    /**
     * 获得LappContext
     * 
     * @return LappContext
     */
    public static LappContext get() {
        return LAPP_CONTEXT_THREAD_LOCAL.get();
    }

    /**
     * 设置LappContext
     * 
     * @param lappContext LappContext
     */
    public static void set(LappContext lappContext) {
        LAPP_CONTEXT_THREAD_LOCAL.set(lappContext);
    }

    /**
     * 设置当前线程的 dbExecutor
     * 
     * @param dbExecutor dbExecutor
     */
    public static void setCurrentDBExecutor(IDBExecutor dbExecutor) {
        IDB_EXECUTOR_THREAD_LOCAL.set(dbExecutor);
    }

    /**
     * 获取当前线程的 dbExecutor
     * 
     * @return IDBExecutor dbExecutor
     */
    public static IDBExecutor getCurrentDBExecutor() {
        return IDB_EXECUTOR_THREAD_LOCAL.get();
    }

    /**
     * 设置当前线程的 transactionManagement
     * 
     * @param transactionManagement
     */
    public static void setCurrentTransactionManagement(ITransactionManagement transactionManagement) {
        currentTransactionManagement.set(transactionManagement);
    }

    /**
     * 获取当前线程的 transactionManagement
     * 
     * @return ITransactionManagement transactionManagement
     */
    public static ITransactionManagement getCurrentTransactionManagement() {
        return currentTransactionManagement.get();
    }

    /**
     * 清空线程数据
     */
    public static void remove() {
        // Clears all three thread-locals together; calling only set(null) would leave the executor
        // and transaction manager attached to the thread.
        LAPP_CONTEXT_THREAD_LOCAL.remove();
        IDB_EXECUTOR_THREAD_LOCAL.remove();
        currentTransactionManagement.remove();
    }

    public static void setIi18nContext(II18nContext ctx) {
        ii18nContext = ctx;
    }

    public static II18nContext getIi18nContext() {
        // Falls back to a DefaultI18nContext on first use, so a caller gets the default rather
        // than null when none was injected.
        if (ii18nContext == null) {
            ii18nContext = new DefaultI18nContext();
        }
        return ii18nContext;
    }

}
