/*
 * Reacts to a completed data extraction by materializing the analysis tables that read from the
 * extracted table. It builds a resolver from the registered database strategy and the current user
 * context, and it refuses to cascade when the subject's reference graph has any cycle. For each
 * direct dependent it checks that the dependent's table-entity sources have table info, then runs
 * a new materializer for it. Only one level of dependents is handled per event, and a failure on
 * one dependent is logged without stopping the others.
 */
package com.dornemex.abi.table.analysis;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.ICustomDBStrategy;
import com.dornemex.abi.common.strategy.TXDBExecutor;
import com.dornemex.abi.table.event.ExtractDataEvent;
import com.dornemex.abi.table.event.IExtractDataListener;
import com.dornemex.abi.util.LogUtil;

import java.util.List;

/**
 * 分析表联动物化监听器
 * <p>
 * 在数据表物化完成后，检查是否有依赖于该表的下游分析表需要级联物化。
 * <p>
 * 级联流程：
 * 1. 从事件中获取 subjectId、tableId、tableName
 * 2. 从 CustomStrategyRegistrar 获取 dbExecutor、tx，从 UserContext 获取当前用户上下文
 * 3. 调用 AnalysisTableDependencyResolver.detectCycle() 做环检测
 * 4. 调用 AnalysisTableDependencyResolver.resolveDependents() 获取下游分析表列表
 * 5. 遍历下游分析表，通过 areAllSourcesMaterialized() 检查源是否就绪
 * 6. 若就绪，调用 AnalysisTableMaterializer.materialize() 触发级联物化
 * <p>
 * 保护机制：
 * - 环检测：发现循环依赖时跳过级联，记录警告日志
 * - 源就绪检查：依赖表的所有源必须已物化，否则跳过当前下游表
 * - 错误隔离：单个下游表物化失败不影响其他下游表
 */
public class AnalysisTableMaterializeListener implements IExtractDataListener {

    @Override
    public void onExtractDataCompleted(ExtractDataEvent event) {
        String subjectId = event.getSubjectId();
        String tableId = event.getTableId();
        String tableName = event.getTableName();
        // Used only in log lines; for example, tableId t1 with name Sales gives "t1(Sales)", and a
        // null name gives just "t1".
        String tableLabel = tableName != null ? tableId + "(" + tableName + ")" : tableId;

        // 从平台注册的策略获取数据库执行器，从当前上下文获取用户上下文
        IDBExecutor dbExecutor = null;
        ITransactionManagement tx = null;
        // Read at event time; if it is absent, the check below makes the listener return without
        // doing anything.
        UserContext userContext = UserContext.getCurrent();

        ICustomDBStrategy dbStrategy = CustomStrategyRegistrar.getStrategy(ICustomDBStrategy.class);
        if (dbStrategy != null) {
            TXDBExecutor txDb = dbStrategy.getTXAndDBExecutor();
            if (txDb != null) {
                dbExecutor = txDb.getDBExecutor();
                tx = txDb.getTx();
            }
        }

        // Only the executor and the user context are required; the transaction may still be null
        // and is passed on as it is.
        if (dbExecutor == null || userContext == null) {
            LogUtil.warn("[AnalysisTable-Materialization] Cascade listener missing runtime context, skip: tableId="
                + tableId);
            return;
        }

        // 创建解析器
        AnalysisTableDependencyResolver resolver = new AnalysisTableDependencyResolver(dbExecutor, tx, userContext);

        // 1. 环检测
        List<String> cyclePath = resolver.detectCycle(subjectId);
        // Any cycle in the subject stops the cascade, even one that does not involve this table,
        // because detectCycle scans the whole subject graph. An empty result lets the cascade
        // continue, and a failed graph query also gives an empty result.
        if (cyclePath != null && !cyclePath.isEmpty()) {
            LogUtil.warn("[AnalysisTable-Materialization] Circular dependency detected, skip cascade: "
                + cyclePath);
            return;
        }

        // 2. 查找下游分析表
        List<String> dependents = resolver.resolveDependents(subjectId, tableId);
        if (dependents == null || dependents.isEmpty()) {
            return;
        }

        LogUtil.info("[AnalysisTable-Materialization] Cascade triggered by " + tableLabel
            + ", found " + dependents.size() + " dependent(s): " + dependents);

        // 3. 逐个检查并物化下游分析表
        for (String dependentTableId : dependents) {
            // Each dependent is handled in its own try, so an exception from the readiness check
            // or from materialization is logged and the loop moves on to the next dependent.
            try {
                // 检查源是否就绪
                if (!resolver.areAllSourcesMaterialized(dependentTableId)) {
                    LogUtil.info("[AnalysisTable-Materialization] Dependent " + dependentTableId
                        + " sources not ready, skip");
                    continue;
                }

                LogUtil.info("[AnalysisTable-Materialization] " + tableLabel
                    + " triggered materialization of " + dependentTableId);

                // A fresh materializer is created for each dependent and shares the executor,
                // transaction and user context with the resolver.
                AnalysisTableMaterializer materializer = new AnalysisTableMaterializer(dbExecutor, tx, userContext);
                materializer.materialize(subjectId, dependentTableId);

                LogUtil.info("[AnalysisTable-Materialization] Cascade completed: " + dependentTableId);
            } catch (Exception e) {
                LogUtil.error("[AnalysisTable-Materialization] Cascade failed: "
                    + dependentTableId, e);
            }
        }
    }
}
