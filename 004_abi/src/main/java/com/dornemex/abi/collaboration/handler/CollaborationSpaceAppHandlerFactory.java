/*
 * Keeps one static registry that maps each app type to a handler class's public constructor taking
 * a user context, database executor and transaction manager, and builds handlers from it through
 * reflection. A type must be registered with registerConstructor before createHandler can return a
 * handler for it. createAllHandler builds one fresh handler for every registered type. The map is
 * a plain static EnumMap that every caller shares.
 */
package com.dornemex.abi.collaboration.handler;

import com.dornemex.abi.collaboration.model.AppType;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;

/**
 * 注册空间APP
 *
 */
public class CollaborationSpaceAppHandlerFactory
{
    /**
     * Holds one constructor per app type; registering the same type again replaces the earlier
     * constructor.
     */
    private static final EnumMap<AppType, Constructor<? extends ICollaborationSpaceAppHandler>> spaceAppHandlerMap = new EnumMap<AppType, Constructor<? extends ICollaborationSpaceAppHandler>>(AppType.class);

    public static void registerConstructor(AppType appType, Class<? extends ICollaborationSpaceAppHandler> clazz)
    {
        try
        {
            // getConstructor only finds a public constructor with exactly these three parameter
            // types; a class without one fails here, and the error is rethrown unchecked so a bad
            // registration surfaces at once.
            Constructor<? extends ICollaborationSpaceAppHandler> constructor = clazz.getConstructor(UserContext.class, IDBExecutor.class, ITransactionManagement.class);
            spaceAppHandlerMap.put(appType, constructor);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

    }

    /**
     * Returns null for an unregistered type; otherwise each call builds a new instance.
     */
    public static ICollaborationSpaceAppHandler createHandler(AppType appType, UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx)
    {
        Constructor<? extends ICollaborationSpaceAppHandler> constructor = spaceAppHandlerMap.get(appType);
        if (constructor == null)
        {
            return null;
        }
        try
        {
            return constructor.newInstance(userContext, dbExecutor, tx);
        }
        catch (Exception e)
        {
            // Reflection failures, including an exception thrown inside the handler's own
            // constructor, are rethrown as unchecked exceptions.
            throw new RuntimeException(e);
        }
    }

    public static List<ICollaborationSpaceAppHandler> createAllHandler(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx)
    {
        if (spaceAppHandlerMap.isEmpty())
        {
            return Collections.emptyList();
        }
        List<ICollaborationSpaceAppHandler> spaceAppHandlers = new ArrayList<ICollaborationSpaceAppHandler>(spaceAppHandlerMap.size());
        // EnumMap keys iterate in the enum's declaration order, so handlers are returned in that
        // order.
        Iterator<AppType> iterator = spaceAppHandlerMap.keySet().iterator();
        while (iterator.hasNext())
        {
            AppType appType = iterator.next();
            ICollaborationSpaceAppHandler spaceAppHandler = createHandler(appType, userContext, dbExecutor, tx);
            if (spaceAppHandler != null)
            {
                spaceAppHandlers.add(spaceAppHandler);
            }
        }
        return spaceAppHandlers;
    }
}
