/*
 * Keeps one static registry of import steps keyed by integrated type, and runs every registered
 * step, one after another, against a single import.
 */
package com.dornemex.abi.imexport.importer.pkg.integration;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.imexport.importer.pkg.model.ImportParamModel;
import com.dornemex.abi.imexport.model.integration.IntegratedType;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 集成业务导入收集
 *
 */
public class IntegrationImportHelper {

    /**
     * Shared by all callers; ConcurrentHashMap lets a registration overlap a running loop without
     * a ConcurrentModificationException.
     */
    private static ConcurrentMap<IntegratedType, IIntegrationImport> importers = new ConcurrentHashMap<>();

    private IntegrationImportHelper() {}

    /**
     * 导入集成业务
     */
    public static void importIntegrationWithoutTx(UserContext context, IDBExecutor dbExecutor, ImportParamModel model) {
        if (importers.isEmpty()) {
            return;
        }
        Set<Map.Entry<IntegratedType, IIntegrationImport>> entrySet = importers.entrySet();
        // The map fixes no order for the steps, and an exception thrown by one step stops the
        // steps after it.
        for (Map.Entry<IntegratedType, IIntegrationImport> entry : entrySet) {
            entry.getValue().importIntegrationWithoutTx(context, dbExecutor, model);
        }
    }

    /**
     * 集成业务导入注册
     *
     * @param type      类型
     * @param collector 收集器
     */
    public static void regist(IntegratedType type, IIntegrationImport collector) {
        // The first collector registered for a type stays; a later one for the same type is
        // ignored.
        importers.putIfAbsent(type, collector);
    }

}
