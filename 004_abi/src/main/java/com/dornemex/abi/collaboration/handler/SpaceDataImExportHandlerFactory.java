/*
 * Keeps a static registry from export data type to a handler class's public three-argument
 * constructor and builds handlers from it through reflection. It works the same way as the app
 * handler registry, except that createAllHandler sorts the handlers by each type's getOrder()
 * value rather than by enum declaration order. A type must be registered before createHandler can
 * return a handler for it. createAllHandler returns one new handler per registered type.
 */
package com.dornemex.abi.collaboration.handler;

import com.dornemex.abi.collaboration.model.ExportDataType;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;

/**
 * 注册空间数据导入导出处理器，按数据类型的顺序创建
 *
 */
public class SpaceDataImExportHandlerFactory
{
    /**
     * Holds one constructor per data type; registering a type twice keeps only the later class.
     */
    private static final EnumMap<ExportDataType, Constructor<? extends ISpaceImExportDataHandler>> handlerMap =
            new EnumMap<ExportDataType, Constructor<? extends ISpaceImExportDataHandler>>(ExportDataType.class);

    public static void registerConstructor(ExportDataType dataType, Class<? extends ISpaceImExportDataHandler> clazz)
    {
        try
        {
            // Only a public constructor taking exactly a user context, database executor and
            // transaction manager is accepted; any lookup failure is rethrown unchecked.
            Constructor<? extends ISpaceImExportDataHandler> constructor = clazz.getConstructor(UserContext.class, IDBExecutor.class, ITransactionManagement.class);
            handlerMap.put(dataType, constructor);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

    }

    /**
     * Returns null for an unregistered type and a fresh instance otherwise; a constructor failure
     * is rethrown unchecked.
     */
    public static ISpaceImExportDataHandler createHandler(ExportDataType dataType, UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx)
    {
        Constructor<? extends ISpaceImExportDataHandler> constructor = handlerMap.get(dataType);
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
            throw new RuntimeException(e);
        }
    }

    public static List<ISpaceImExportDataHandler> createAllHandler(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx)
    {
        if (handlerMap.isEmpty())
        {
            return Collections.emptyList();
        }
        List<ISpaceImExportDataHandler> spaceAppHandlers = new ArrayList<ISpaceImExportDataHandler>(handlerMap.size());
        // The keys are copied into a list so they can be re-sorted by order.
        List<ExportDataType> resourceTypes = new ArrayList<ExportDataType>(handlerMap.keySet());
        // Sorts ascending by getOrder: with orders 3 and 1, 1 - 3 = -2 puts the order-1 type
        // first. List.sort is stable, so types with equal order keep the enum declaration order
        // they had in the key set.
        resourceTypes.sort(new Comparator<ExportDataType>()
        {
            @Override
            public int compare(ExportDataType o1, ExportDataType o2)
            {
                return o1.getOrder() - o2.getOrder();
            }
        });
        // Handlers are created in sorted order, so callers walking the list see the lowest order
        // value first.
        for (int i = 0; i < resourceTypes.size(); i++)
        {
            ISpaceImExportDataHandler spaceHandler = createHandler(resourceTypes.get(i), userContext, dbExecutor, tx);
            if (spaceHandler != null)
            {
                spaceAppHandlers.add(spaceHandler);
            }
        }
        return spaceAppHandlers;
    }
}
