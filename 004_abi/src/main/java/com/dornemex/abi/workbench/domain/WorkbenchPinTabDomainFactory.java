/*
 * Keeps a RefPathType-keyed table of AbstractPinTabDomain constructors and creates a fresh domain
 * object, with the caller's context, executor and transaction management, on each newPinTabDomain
 * call. Unlike the group factory, register here always overwrites, so the last class registered
 * for a type wins.
 */
package com.dornemex.abi.workbench.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.workbench.model.RefPathType;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * 工作簿的样式和数据结构工厂
 *
 */
public class WorkbenchPinTabDomainFactory {

    private static Map<RefPathType, Constructor<? extends AbstractPinTabDomain>>
        map = new HashMap<>();

    public static void register(RefPathType type,
                                Class<? extends AbstractPinTabDomain> clazz) {
        Constructor<? extends AbstractPinTabDomain> constructor = null;
        try {
            // A class without a public three-argument constructor fails here with a
            // RuntimeException rather than later at creation.
            constructor = clazz.getConstructor(UserContext.class, IDBExecutor.class, ITransactionManagement.class);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        map.put(type, constructor);
    }

    public static AbstractPinTabDomain newPinTabDomain(UserContext userContext, IDBExecutor dbExecutor,
                                                       ITransactionManagement tx, RefPathType type) {
        Constructor<? extends AbstractPinTabDomain> constructor = map.get(type);
        // An unregistered type yields null, so callers must check the result before use.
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
