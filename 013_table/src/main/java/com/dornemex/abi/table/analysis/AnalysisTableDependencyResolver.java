/*
 * Answers dependency questions about analysis tables within one subject, using the reference and
 * resource tables. It finds which analysis tables read from a given table, checks whether the
 * table-to-table references form a cycle, and checks whether every table-entity source of an
 * analysis table already has physical table info. Every public method catches its own failures and
 * falls back to an empty list or false, so callers cannot tell a failed query from an empty
 * result. The domain and engine helpers are created on first use and cached for the life of the
 * instance.
 */
package com.dornemex.abi.table.analysis;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisTableBox;
import com.dornemex.abi.engine.IDataTableEngine;
import com.dornemex.abi.engine.IDataTableEngineFactory;
import com.dornemex.abi.table.domain.AnalysisTableDomain;
import com.dornemex.abi.util.LogUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 分析表级联物化依赖解析器
 * <p>
 * 基于 T_ABI_REFERENCE 表实现：
 * - 依赖解析（查询哪些下游分析表以某张表为源）
 * - 环检测（三色DFS算法，防止级联物化循环依赖）
 * - 源就绪状态验证（处理级联物化中源数据表的状态）
 */
public class AnalysisTableDependencyResolver {
    
    // ============ 常量 ============
    
    /** 依赖解析 SQL - 查询以 tableId 为源的分析表 */
    private static final String RESOLVE_DEPENDENTS_SQL =
        "SELECT REF.FSOURCEID " +
        "FROM T_ABI_REFERENCE REF " +
        "INNER JOIN T_ABI_RESOURCE RES ON RES.FID = REF.FSOURCEID " +
        "WHERE REF.FREFTOID = ? AND REF.FREFTYPE = 'TABLE' " +
        "AND RES.FTYPE = '1' AND RES.FSUBJECTID = ?";

    /**
     * 依赖解析 SQL — 查找所有引用此 tableId 表的资源
     * 与 RESOLVE_DEPENDENTS_SQL 的区别：不限制 RES.FTYPE='1'，同时匹配 FTYPE 为 '1' 和 '2' 的资源
     */
    private static final String RESOLVE_ALL_REFERENCING_SQL =
        "SELECT REF.FSOURCEID " +
        "FROM T_ABI_REFERENCE REF " +
        "INNER JOIN T_ABI_RESOURCE RES ON RES.FID = REF.FSOURCEID " +
        "WHERE REF.FREFTOID = ? AND REF.FREFTYPE = 'TABLE' " +
        "AND RES.FTYPE IN ('1', '2') AND RES.FSUBJECTID = ?";

    /** 全量查询 SQL 构造 - 查询所有 TABLE 引用关系（TYPE='1'的分析表） */
    private static final String BUILD_DEPENDENCY_GRAPH_SQL =
        "SELECT REF.FSOURCEID, REF.FREFTOID " +
        "FROM T_ABI_REFERENCE REF " +
        "INNER JOIN T_ABI_RESOURCE SRC ON SRC.FID = REF.FSOURCEID " +
        "INNER JOIN T_ABI_RESOURCE TGT ON TGT.FID = REF.FREFTOID " +
        "WHERE REF.FREFTYPE = 'TABLE' " +
        "AND SRC.FTYPE = '1' AND TGT.FTYPE = '1' " +
        "AND SRC.FSUBJECTID = ?";

    /** 三色DFS 环检测 - 白色（未访问） */
    private static final int WHITE = 0;
    /** 三色DFS 环检测 - 灰色（访问中） */
    private static final int GRAY = 1;
    /** 三色DFS 环检测 - 黑色（访问完成） */
    private static final int BLACK = 2;

    // ============ 字段 ============

    private final IDBExecutor dbExecutor;
    /**
     * Passed on unchanged to the domain helper; the resolver itself never starts or commits a
     * transaction.
     */
    private final ITransactionManagement tx;
    private final UserContext userContext;

    /** 缓存的 AnalysisTableDomain 实例 */
    private AnalysisTableDomain analysisTableDomain;
    /** 缓存的 DataTableEngine 实例 */
    private IDataTableEngine dataTableEngine;

    // ============ 构造器 ============

    /**
     * 构造方法
     *
     * @param dbExecutor 数据库执行器
     * @param tx 事务管理
     * @param userContext 用户上下文
     */
    public AnalysisTableDependencyResolver(IDBExecutor dbExecutor, ITransactionManagement tx, UserContext userContext) {
        this.dbExecutor = dbExecutor;
        this.tx = tx;
        this.userContext = userContext;
    }

    /**
     * 懒初始化获取 AnalysisTableDomain 实例
     */
    private AnalysisTableDomain getAnalysisTableDomain() {
        // Built on first use from the same executor, transaction and user context, then reused by
        // later areAllSourcesMaterialized calls.
        if (analysisTableDomain == null) {
            analysisTableDomain = new AnalysisTableDomain(dbExecutor, tx, userContext);
        }
        return analysisTableDomain;
    }

    /**
     * 懒初始化获取 DataTableEngine 实例
     */
    private IDataTableEngine getDataTableEngine() {
        // The engine comes from whatever factory is registered. When none is registered, the field
        // stays null and the lookup is tried again on the next call.
        if (dataTableEngine == null) {
            IDataTableEngineFactory factory =
                CustomStrategyRegistrar.getStrategy(IDataTableEngineFactory.class);
            if (factory != null) {
                dataTableEngine = factory.create(dbExecutor);
            }
        }
        return dataTableEngine;
    }

    // ============ 依赖解析 ============

    /**
     * 查询以指定表为源的分析表列表（一度下游）
     * <p>
     * 通过 T_ABI_REFERENCE 表查询所有以 tableId 为源（FREFTOID）的分析表（FREFTYPE='TABLE' AND TYPE='1'）。
     *
     * @param subjectId 主题ID
     * @param tableId 被引用的源表ID
     * @return 以 tableId 为源的分析表ID列表，查询失败返回空列表
     */
    public List<String> resolveDependents(String subjectId, String tableId) {
        try {
            // Parameters are bound in the SQL's order, referenced table first and subject second;
            // swapping them would compare each value against the wrong column.
            List<String> dependents = dbExecutor.query(
                RESOLVE_DEPENDENTS_SQL,
                new Object[]{tableId, subjectId},
                new ResultHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws SQLException {
                        List<String> result = new ArrayList<>();
                        // Rows are collected in result-set order with no de-duplication, since the
                        // SQL has no DISTINCT.
                        while (rs.next()) {
                            result.add(rs.getString("FSOURCEID"));
                        }
                        return result;
                    }
                }
            );
            return dependents;
        } catch (Exception e) {
            // Any failure, including an SQLException thrown inside the handler, is logged and
            // reported as no dependents, which ends the cascade for this table.
            LogUtil.error("Failed to query analysis table dependencies, subjectId: " + subjectId +
                ", tableId: " + tableId, e);
            return new ArrayList<>();
        }
    }

    /**
     * 查询所有引用指定源资源的资源
     * <p>
     * 与 resolveDependents() 的区别：
     * - resolveDependents(): 只返回 TYPE='1'（分析表）的下游
     * - resolveAllReferencing(): 同时返回 TYPE='1' 和 TYPE='2' 的下游
     *
     * @param subjectId 主题ID
     * @param tableId 被引用的源资源ID
     * @return 所有引用 tableId 的资源ID列表，查询失败返回空列表
     */
    public List<String> resolveAllReferencing(String subjectId, String tableId) {
        try {
            // Uses the same binding order and row handling as resolveDependents. Only the
            // resource-type filter is wider, so for the same arguments the result contains every
            // ID that method would return.
            return dbExecutor.query(
                RESOLVE_ALL_REFERENCING_SQL,
                new Object[]{tableId, subjectId},
                new ResultHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws SQLException {
                        List<String> result = new ArrayList<>();
                        while (rs.next()) {
                            result.add(rs.getString("FSOURCEID"));
                        }
                        return result;
                    }
                }
            );
        } catch (Exception e) {
            LogUtil.error("Failed to query all referencing resources, subjectId: " + subjectId +
                ", tableId: " + tableId, e);
            return new ArrayList<>();
        }
    }

    // ============ 环检测（三色DFS） ============

    /**
     * 检测指定主题下的循环依赖
     * <p>
     * 使用三色DFS（Depth-First Search）算法检测有向图中的环。通过构造所有 TABLE 引用关系的依赖图。
     * <p>
     * 算法：
     * 1. 全量加载依赖图：Map<String, Set<String>> graph
     * 2. 调用 dfs() 对每个未访问节点启动三色搜索
     * 3. 若发现灰色节点被指向，说明存在环
     *
     * @param subjectId 主题ID
     * @return 检测到的循环依赖路径（若无环则返回空列表）
     */
    public List<String> detectCycle(String subjectId) {
        // 1. 全量加载依赖图：Map<String, Set<String>> graph
        Map<String, Set<String>> graph = buildDependencyGraph(subjectId);

        // With no table-to-table edges there can be no cycle, so the node scan is skipped.
        if (graph.isEmpty()) {
            return new ArrayList<>();
        }

        // 收集所有节点
        Set<String> allNodes = new HashSet<>(graph.keySet());
        // Targets are added as well, because a referenced table that references nothing has no key
        // in the graph but still needs a color entry.
        for (Set<String> deps : graph.values()) {
            allNodes.addAll(deps);
        }

        // 初始化所有节点为白色
        Map<String, Integer> color = new HashMap<>();
        for (String node : allNodes) {
            color.put(node, WHITE);
        }

        // 2. 对每个白色节点启动 DFS
        for (String node : allNodes) {
            // Nodes already turned black by an earlier search are skipped, so each node is
            // expanded at most once. Start order follows HashSet iteration, so when several cycles
            // exist, which one is reported is not fixed.
            if (color.get(node) == WHITE) {
                // Each search gets a fresh path; a search that finds no cycle leaves it empty
                // again, because dfs removes every node it added.
                List<String> path = new ArrayList<>();
                List<String> cycle = dfs(node, graph, color, path);
                if (cycle != null) {
                    return cycle;
                }
            }
        }

        return new ArrayList<>();
    }

    /**
     * DFS 辅助方法：三色标记算法
     * <p>
     * 针对有向图的深度优先搜索：
     * - 白色（WHITE）：未访问
     * - 灰色（GRAY）：访问中（在递归栈中）
     * - 黑色（BLACK）：访问完成
     * <p>
     * 若在访问过程中遇到灰色节点，说明存在后向边（back edge），由此发现环。
     *
     * @param node 当前节点
     * @param graph 依赖图（源 -> 目标集合）
     * @param color 节点颜色映射
     * @param path 当前搜索路径
     * @return 若发现环则返回环路径，否则返回 null
     */
    private List<String> dfs(String node, Map<String, Set<String>> graph, Map<String, Integer> color, List<String> path) {
        // 标记为灰色（访问中）
        color.put(node, GRAY);
        // The path mirrors the recursion stack, so every gray node is in it and the indexOf below
        // always finds the gray neighbor.
        path.add(node);

        Set<String> neighbors = graph.get(node);
        if (neighbors != null) {
            for (String neighbor : neighbors) {
                // A missing color entry is read as white. detectCycle colors every node first, so
                // this only matters if dfs is given an uncolored graph.
                Integer neighborColor = color.get(neighbor);
                if (neighborColor == null) {
                    neighborColor = WHITE;
                }

                // A gray neighbor is an ancestor on the current path, that is, a back edge. For
                // example, with A→B, B→C and C→B the path is [A, B, C] when C sees gray B, so
                // startIdx is 1 and the returned cycle is [B, C], without repeating B at the end.
                if (neighborColor == GRAY) {
                    // 发现环：从 neighbor 到 node 的回溯路径
                    List<String> cycle = new ArrayList<>();
                    int startIdx = path.indexOf(neighbor);
                    for (int i = startIdx; i < path.size(); i++) {
                        cycle.add(path.get(i));
                    }
                    return cycle;
                }

                if (neighborColor == WHITE) {
                    // A cycle found deeper is returned at once and leaves the nodes on the path
                    // gray; detectCycle returns at that point, so those colors are never read
                    // again.
                    List<String> cycle = dfs(neighbor, graph, color, path);
                    if (cycle != null) {
                        return cycle;
                    }
                }
                // BLACK 状态的邻居不需要再访问
            }
        }

        // 标记为黑色（访问完成）
        path.remove(path.size() - 1);
        // Black is set only after all neighbors are done, so a later edge into this node is a
        // cross or forward edge, not a cycle.
        color.put(node, BLACK);
        return null;
    }

    // ============ 源就绪状态验证 ============

    /**
     * 验证指定表的所有源数据表是否已物化
     * <p>
     * 用于级联物化场景：当源表物化完成后，验证依赖的下游分析表的所有源是否已就绪。
     * <p>
     * 调用 DataTableEngine.existsTableInfo() 检查 TableEntitySource 对应的物理表是否存在。
     *
     * @param tableId 分析表ID
     * @return true 如果所有源数据表都已物化，false 否则（含无源或检查失败）
     */
    public boolean areAllSourcesMaterialized(String tableId) {
        try {
            // Loads the dependent's model to read its declared sources. A missing model or an
            // empty source list counts as not ready, so an analysis table with no sources is never
            // cascaded.
            AnalysisTableBox box = getAnalysisTableDomain().loadAnalysisModel(tableId);

            if (box == null || box.getSources() == null || box.getSources().isEmpty()) {
                return false;
            }

            // 检查每个源是否已物化
            for (AbstractSource source : box.getSources()) {
                // Only table-entity sources are checked and sources of any other kind are passed
                // over, so a table whose sources are all of other kinds returns true.
                if (source instanceof TableEntitySource) {
                    TableEntitySource tes = (TableEntitySource) source;
                    // Returns false at the first source with no table info and skips the rest. If
                    // no engine factory is registered, this call throws a NullPointerException,
                    // which the catch below also turns into false.
                    boolean exists = getDataTableEngine().existsTableInfo(tes.getTableId());
                    if (!exists) {
                        return false;
                    }
                }
            }

            return true;

        } catch (Exception e) {
            // Load or engine failures are logged and treated as not ready, so the caller skips
            // this dependent instead of failing.
            LogUtil.error("Failed to check source materialization status, tableId: " + tableId, e);
            return false;
        }
    }

    // ============ 私有辅助方法 ============

    /**
     * 全量构造依赖图
     * <p>
     * 返回值仅对有下游的节点保留 key。
     *
     * @param subjectId 主题ID
     * @return 依赖图 Map<源, 目标集合>，查询失败返回空图
     */
    private Map<String, Set<String>> buildDependencyGraph(String subjectId) {
        try {
            return dbExecutor.query(
                BUILD_DEPENDENCY_GRAPH_SQL,
                new Object[]{subjectId},
                new ResultHandler<Map<String, Set<String>>>() {
                    @Override
                    public Map<String, Set<String>> handle(ResultSet rs) throws SQLException {
                        Map<String, Set<String>> graph = new HashMap<>();
                        // Each row is one edge from the referencing analysis table to the analysis
                        // table it reads. Only sources with at least one edge get a key, and
                        // duplicate rows collapse in the target set; for example, rows (A,B),
                        // (A,C) and (B,C) give {A:[B,C], B:[C]}.
                        while (rs.next()) {
                            String sourceId = rs.getString("FSOURCEID");
                            String refToId = rs.getString("FREFTOID");

                            Set<String> deps = graph.get(sourceId);
                            if (deps == null) {
                                deps = new HashSet<>();
                                graph.put(sourceId, deps);
                            }
                            deps.add(refToId);
                        }
                        return graph;
                    }
                }
            );
        } catch (Exception e) {
            // A failed load yields an empty graph, which detectCycle reads as having no cycle.
            LogUtil.error("Failed to build dependency graph, subjectId: " + subjectId, e);
            return new HashMap<>();
        }
    }

}
