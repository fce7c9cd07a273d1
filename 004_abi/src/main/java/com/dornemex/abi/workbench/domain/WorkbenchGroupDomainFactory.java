/*
 * Maps each RefPathType to the public (UserContext, IDBExecutor, ITransactionManagement)
 * constructor of an IGroupDomain class, and newPublishDomain creates a new instance on each call.
 * Registration for a type only takes effect the first time, and newPublishDomain returns null for
 * a type that was never registered.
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
 * 发布目录工厂类
 *
 */
public class WorkbenchGroupDomainFactory {

    private static Map<RefPathType, Constructor<? extends IGroupDomain>> map = new HashMap<>();

    public static void register(RefPathType refPathType, Class<? extends IGroupDomain> clazz) {
        // A type that already has a constructor keeps it, so a second register for that type is
        // ignored, even with a different class.
        if (map.get(refPathType) == null) {
            Constructor<? extends IGroupDomain> constructor = null;
            try {
                constructor = clazz.getConstructor(UserContext.class, IDBExecutor.class, ITransactionManagement.class);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
            map.put(refPathType, constructor);
        }
    }

    public static IGroupDomain newPublishDomain(UserContext userContext, IDBExecutor dbExecutor,
                                                ITransactionManagement tx, RefPathType refPathType) {

        Constructor<? extends IGroupDomain> constructor = map.get(refPathType);
        if (constructor == null) {
            return null;
        }
        try {
            // Any failure while constructing, including an exception thrown by the constructor
            // itself, surfaces as a RuntimeException.
            return constructor.newInstance(userContext, dbExecutor, tx);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
