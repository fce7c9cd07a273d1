/*
 * Holds one registered IWorkbenchDataSource implementation and builds a new instance of it on each
 * request. register must run before getWorkbenchDataSource, which otherwise returns null; a later
 * register replaces the earlier one.
 */
package com.dornemex.abi.workbench.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;

import java.lang.reflect.Constructor;

public class WorkbenchDataSourceProvider {

    private static Constructor<? extends IWorkbenchDataSource> constructor;

    public static void register(Class<? extends IWorkbenchDataSource> clazz) {
        try {
            // Registration fails, wrapped in RuntimeException, when the class has no public
            // constructor taking UserContext, IDBExecutor and ITransactionManagement.
            constructor = clazz.getConstructor(UserContext.class, IDBExecutor.class, ITransactionManagement.class);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    public static IWorkbenchDataSource getWorkbenchDataSource(UserContext userContext, IDBExecutor dbExecutor,
                                                              ITransactionManagement tx) {
        if (constructor == null) {
            return null;
        }
        try {
            return constructor.newInstance(userContext, dbExecutor, tx);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
