/*
 * Turns an analysis-table design model into a runtime graph that is essentially one chain. It runs
 * from source vertices through an optional pushed-down filter, then dependency-ordered
 * aggregate-lookup and calculated-field vertices, then an optional post-filter and optional
 * pagination, and ends at one output vertex with id "output". Entity filters are split so that
 * terms on derived fields (lookup outputs or formula fields) run only after the vertices that
 * produce them. The map-of-table-names build creates a source vertex for every table source. The
 * TableInfo build keeps only sources referenced by plain properties, and joins several referenced
 * entities of one table using relations from a loaded SourceTableBox. Both builds share mutable
 * vertex and edge lists that helpers append to, and each helper returns the new tail vertex for
 * the next step.
 */
package com.dornemex.abi.table.analysis;

import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.Relation;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.data.model.designtime.analysis.AggregationType;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisEntity;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisLookup;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisProperty;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisTableBox;
import com.dornemex.abi.data.model.designtime.analysis.RefProperty;
import com.dornemex.abi.data.model.runtime.CompareFilter;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.LogicalFilter;
import com.dornemex.abi.data.model.runtime.RuntimeFilterUtil;
import com.dornemex.abi.engine.TableInfo;
import com.dornemex.abi.etl.batch.config.AggregateLookupConfig;
import com.dornemex.abi.etl.batch.config.CalculatedFieldConfig;
import com.dornemex.abi.etl.batch.config.FilterConfig;
import com.dornemex.abi.etl.batch.config.FilterNode;
import com.dornemex.abi.etl.batch.config.JoinConfig;
import com.dornemex.abi.etl.batch.config.PaginationConfig;
import com.dornemex.abi.etl.batch.runtime.Edge;
import com.dornemex.abi.etl.batch.runtime.GraphRuntimeModel;
import com.dornemex.abi.etl.batch.runtime.OutputVertex;
import com.dornemex.abi.etl.batch.runtime.SourceVertex;
import com.dornemex.abi.etl.batch.runtime.TransformVertex;
import com.dornemex.abi.etl.batch.runtime.Vertex;
import com.dornemex.abi.etl.batch.runtime.VertexType;
import com.dornemex.abi.etl.batch.util.FieldReferenceParser;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 分析表构建图构建器
 *
 * 将 AnalysisTableBox 转换为 GraphRuntimeModel。
 *
 * 输入参数：
 * - AnalysisTableBox：分析表设计态模型
 * - sourceTableMap：sourceId → 实际物理表名 映射
 *
 * 输出：GraphRuntimeModel，以 OutputVertex 为唯一出口
 */
public class AnalysisTableGraphBuilder {

    /**
     * 构建图结构
     *
     * 顶点生成逻辑：
     * 1. 为每个 TableEntitySource 创建 SourceVertex
     * 2. 创建可下推的 Filter 顶点（如果有）
     * 3. 按依赖顺序为 AnalysisLookup 创建 AggregateLookup 顶点，为有 formula 的 AnalysisProperty 创建 CalculatedField 顶点
     * 4. 创建后置 Filter 顶点（如果有）
     * 5. 创建 OutputVertex
     *
     * 边连接方式：
     * - 线性链：首个 Source → Filter → Lookups/CalcFields → PostFilter → OutputVertex
     *
     * @param box 分析表设计态模型
     * @param sourceTableMap sourceId → 实际物理表名 映射
     * @return 构建好的图运行时模型
     */
    public GraphRuntimeModel build(AnalysisTableBox box, Map<String, String> sourceTableMap) {
        // Vertices and edges are collected in creation order in these lists and handed to the
        // model at the end; helpers further down append to the same lists.
        GraphRuntimeModel model = new GraphRuntimeModel();
        List<Vertex> vertexes = new ArrayList<>();
        List<Edge> edges = new ArrayList<>();

        // 步骤1：为每个 TableEntitySource 创建 SourceVertex
        // sourceId → 物理表名映射由调用方提供
        List<SourceVertex> sourceVertexes = new ArrayList<>();
        // When sources is null or holds no TableEntitySource, no source vertex exists,
        // currentVertex stays null, and the first later vertex has no incoming edge.
        List<AbstractSource> sources = box.getSources();

        if (sources != null) {
            for (AbstractSource source : sources) {
                // Only TableEntitySource instances become source vertices; other AbstractSource
                // subtypes are passed over here.
                if (source instanceof TableEntitySource) {
                    TableEntitySource tes = (TableEntitySource) source;
                    String sourceId = tes.getId();

                    // 从 sourceTableMap 获取物理表名
                    String tableName = sourceTableMap.get(sourceId);
                    // A missing mapping stops the whole build instead of producing a source vertex
                    // with no physical table.
                    if (tableName == null) {
                        throw new IllegalArgumentException(
                                "Source table mapping missing for sourceId: " + sourceId);
                    }

                    // The vertex id is "src_" plus the source id, so source "s1" becomes "src_s1";
                    // the same prefix is used in the TableInfo build.
                    SourceVertex sv = new SourceVertex("src_" + sourceId, tes.getName(), sourceId, tableName);
                    sourceVertexes.add(sv);
                    vertexes.add(sv);
                }
            }
        }

        // 主源顶点（第一个）作为链首
        SourceVertex mainSourceVertex = sourceVertexes.isEmpty() ? null : sourceVertexes.get(0);
        // Only the first source vertex starts the chain; later source vertices are added to
        // vertexes but this method adds no edges for them.
        Vertex currentVertex = mainSourceVertex;

        // 步骤2：创建 Filter 顶点 + 后置过滤（如果有过滤节点）
        // 过滤条件按字段拆分：引用 Lookup 产出字段或公式字段的部分放入后置 Filter，其余下推
        AnalysisEntity entity = box.getEntity();
        FilterNode pushdownFilterNode = null;   // 可下推的过滤节点
        FilterNode postFilterNode = null;       // 后置过滤节点（引用派生字段）

        // Filtering is considered only when the entity exists and has at least one filter item;
        // otherwise both filter nodes stay null.
        if (entity != null && entity.getFilters() != null && !entity.getFilters().isEmpty()) {
            // 收集所有派生字段名（Lookup 产出字段 + 公式字段）
            // 这些字段上的过滤需放在后置 Filter 节点
            Set<String> nonPushdownFieldNames = new HashSet<>();
            if (entity.getProperties() != null) {
                for (Object propObj : entity.getProperties()) {
                    if (propObj instanceof AnalysisProperty) {
                        AnalysisProperty prop = (AnalysisProperty) propObj;
                        // The lookup check runs first and continues, so a property with both a
                        // lookupId and a formula is recorded once as a lookup output.
                        if (prop.getLookupId() != null) {
                            // Lookup 产出字段：不可下推
                            nonPushdownFieldNames.add(prop.getName());
                            continue;
                        }
                        if (prop.getFormula() != null) {
                            // 公式字段：不可下推
                            nonPushdownFieldNames.add(prop.getName());
                        }
                    }
                }
            }

            // 将过滤条件分两层处理
            IRuntimeFilter runtimeFilter = RuntimeFilterUtil.parseFilter(
                    entity.getFilters(), CompareFilter.class, LogicalFilter.class, null);
            if (runtimeFilter != null) {
                // The type map holds only entity properties that have both a name and a data type,
                // keyed by name, and is used by the converter to type filter values.
                Map<String, DesigningDataType> fieldTypeMap = buildLeftTypeMap(entity);
                FilterNode fullFilterNode = FilterNodeConverter.convertToFilterNode(runtimeFilter, fieldTypeMap);
                if (fullFilterNode != null) {
                    // The full tree is split by whether a term names a field in
                    // nonPushdownFieldNames; either half may come back null and is then treated as
                    // absent below.
                    FilterNodeConverter.ClassifiedFilters classified =
                            FilterNodeConverter.classifyFilterNodeByExclusion(fullFilterNode, nonPushdownFieldNames);
                    pushdownFilterNode = classified.pushdownNode;
                    postFilterNode = classified.postFilterNode;
                }
            }
        }

        // This filter is placed right after the source chain, before any lookup or calculated
        // field, which is possible because terms on those derived fields were moved to the post
        // filter.
        if (pushdownFilterNode != null) {
            TransformVertex filterVertex = new TransformVertex(
                    "entity_filter",
                    "entity_filter",
                    VertexType.FILTER,
                    FilterConfig.of(pushdownFilterNode)
            );
            vertexes.add(filterVertex);

            // With no source vertex the filter becomes the chain head with no incoming edge.
            if (currentVertex != null) {
                edges.add(new Edge(currentVertex.getId(), filterVertex.getId()));
            }
            // From here currentVertex is the tail that the lookup and calculated-field vertices
            // attach to.
            currentVertex = filterVertex;
        }

        // 步骤3：构建 alias → name 映射，用于 formula 中 alias → name 替换
        // AnalysisProperty 可能同时有 name 和 alias，formula 中的 alias 引用统一替换为 name
        Map<String, String> aliasToNameMap = buildAliasToNameMap(entity);

        // 通用算子依赖分析：收集所有 lookup 和 formula 节点，
        // 经 OperatorDependencyAnalyzer 排序后按 group 生成顶点
        Vertex tailVertex = buildLookupAndCalcFieldVertexes(entity, sourceTableMap, aliasToNameMap,
                sources, null, null, vertexes, edges, currentVertex);

        // 步骤4：后置 Filter（依赖派生字段的过滤条件）
        // 位置：在所有 AggregateLookup 和 CalculatedField 之后
        if (postFilterNode != null) {
            // The post filter sits after every lookup and calculated field, so the derived fields
            // it tests have already been produced.
            TransformVertex postFilterVertex = new TransformVertex(
                    "entity_post_filter",
                    "entity_post_filter",
                    VertexType.FILTER,
                    FilterConfig.of(postFilterNode)
            );
            vertexes.add(postFilterVertex);

            // tailVertex is null only when no source, filter, lookup or calculated-field vertex
            // was created.
            if (tailVertex != null) {
                edges.add(new Edge(tailVertex.getId(), postFilterVertex.getId()));
            }
            tailVertex = postFilterVertex;
        }

        // 步骤5：创建 OutputVertex
        OutputVertex outputVertex = new OutputVertex("output", "output", "");
        vertexes.add(outputVertex);

        // The output vertex receives exactly one incoming edge, from the last vertex in the chain.
        if (tailVertex != null) {
            edges.add(new Edge(tailVertex.getId(), outputVertex.getId()));
        }

        model.setVertexes(vertexes);
        model.setEdges(edges);
        model.setOutputVertexId("output");

        return model;
    }

    /**
     * 构建图结构（含多实体/多关联 join 支持）
     *
     * 多实体处理机制：
     * - 当一个 tableId 关联多个被引用的 TableEntitySource 时，该物理表包含多个实体
     * - 使用 SourceTableBox 获取实体列表和关联列表
     * - 根据关联关系生成 JOIN 顶点链
     *
     * Lookup 产出字段感知：
     * - 从 AnalysisEntity properties 中识别有 lookupId 或 formula 的字段
     * - Filter 条件中引用这些字段的部分拆入后置 Filter 节点，
     *   在 AggregateLookup / CalculatedField 之后执行
     *
     * @param box 分析表设计态模型
     * @param sourceTableInfosMap sourceId → TableInfo 映射
     * @param loader SourceTableBox 实体加载器，用于多实体数据源的关联信息加载
     * @param subjectId 主题ID
     * @return 构建好的图运行时模型
     */
    public GraphRuntimeModel build(AnalysisTableBox box,
                                    Map<String, TableInfo> sourceTableInfosMap,
                                    SourceTableBoxLoader loader,
                                    String subjectId) {
        // Delegates with a null pagination config, so no pagination vertex is created.
        return build(box, sourceTableInfosMap, loader, subjectId, null);
    }

    /**
     * 构建图结构（含多实体/多关联 join 支持 + 可选分页）
     *
     * @param box 分析表设计态模型
     * @param sourceTableInfosMap sourceId → TableInfo 映射
     * @param loader SourceTableBox 实体加载器
     * @param subjectId 主题ID
     * @param paginationConfig 分页配置（可选），非空时在图中插入分页顶点
     * @return 构建好的图运行时模型
     */
    public GraphRuntimeModel build(AnalysisTableBox box,
                                    Map<String, TableInfo> sourceTableInfosMap,
                                    SourceTableBoxLoader loader,
                                    String subjectId,
                                    PaginationConfig paginationConfig) {
        // Same lists-then-model pattern as the table-name build; every helper below appends to
        // these two lists.
        GraphRuntimeModel model = new GraphRuntimeModel();
        List<Vertex> vertexes = new ArrayList<>();
        List<Edge> edges = new ArrayList<>();

        AnalysisEntity entity = box.getEntity();

        // 步骤0：收集有实际引用的 sourceId（从 properties 中）
        // 仅构建有引用的 source 表的 source → join 链
        Set<String> referencedSourceIds = new HashSet<>();
        // A source counts as referenced only through a plain property: sourceId set and no
        // lookupId or formula. A property with sourceId "s2" and lookupId "L1" does not reference
        // "s2", so a source used only by lookups gets no source vertex here.
        if (entity != null && entity.getProperties() != null) {
            for (Object propObj : entity.getProperties()) {
                if (propObj instanceof AnalysisProperty) {
                    AnalysisProperty prop = (AnalysisProperty) propObj;
                    if (prop.getSourceId() != null && prop.getLookupId() == null && prop.getFormula() == null) {
                        referencedSourceIds.add(prop.getSourceId());
                    }
                }
            }
        }

        // Sources are walked twice below, first to group them and then to build vertices in the
        // same order.
        List<AbstractSource> sources = box.getSources();

        // 收集有引用的 sources，按 tableId 分组
        // 同一 tableId 下多个 entity 需要 join
        Map<String, List<TableEntitySource>> tableIdToReferencedSources = new LinkedHashMap<>();
        Map<String, TableEntitySource> sourceIdToTes = new HashMap<>();

        if (sources != null) {
            for (AbstractSource source : sources) {
                if (source instanceof TableEntitySource) {
                    TableEntitySource tes = (TableEntitySource) source;
                    sourceIdToTes.put(tes.getId(), tes);

                    if (referencedSourceIds.contains(tes.getId())) {
                        // Referenced sources are grouped by tableId; several sources on one
                        // tableId are entities of one physical table that must be joined.
                        List<TableEntitySource> group = tableIdToReferencedSources.get(tes.getTableId());
                        if (group == null) {
                            group = new ArrayList<>();
                            tableIdToReferencedSources.put(tes.getTableId(), group);
                        }
                        group.add(tes);
                    }
                }
            }
        }

        // 收集需要多实体 join 的 sourceId（同一 tableId 有 > 1 个引用 source）
        Set<String> joinSourceIds = new HashSet<>();
        for (Map.Entry<String, List<TableEntitySource>> entry : tableIdToReferencedSources.entrySet()) {
            // Example: referenced sources A and B both on "t1" and C alone on "t2" give
            // joinSourceIds {A, B}; C takes the single-source path.
            if (entry.getValue().size() >= 2) {
                for (TableEntitySource tes : entry.getValue()) {
                    joinSourceIds.add(tes.getId());
                }
            }
        }

        // currentVertex holds the chain head: the first single source vertex, or the vertex
        // returned by a join build.
        Vertex currentVertex = null;
        // Records tableIds whose join chain was already built, so the whole group is handled at
        // its first member in sources order.
        Set<String> processedJoinTableIds = new HashSet<>();

        // 步骤1：构建 source → join 链
        if (sources != null) {
            for (AbstractSource source : sources) {
                if (!(source instanceof TableEntitySource)) {
                    continue;
                }
                TableEntitySource tes = (TableEntitySource) source;
                String sourceId = tes.getId();

                // Unreferenced sources get no vertex at all on this path.
                if (!referencedSourceIds.contains(sourceId)) {
                    continue;
                }

                if (joinSourceIds.contains(sourceId)) {
                    // 多实体 join 路径
                    if (processedJoinTableIds.contains(tes.getTableId())) {
                        // Later members of an already built join group are skipped because their
                        // vertices were created along with the first member.
                        continue;
                    }
                    processedJoinTableIds.add(tes.getTableId());

                    // joinGroup is the list collected above, in sources order, and always holds at
                    // least two sources here.
                    List<TableEntitySource> joinGroup = tableIdToReferencedSources.get(tes.getTableId());
                    // 收集该 tableId 对应的所有 TableInfo（按 joinGroup source 顺序）
                    List<TableInfo> joinTableInfos = new ArrayList<>();
                    // Members without a TableInfo are dropped from joinTableInfos, so only a group
                    // where every mapping is missing fails at this point.
                    for (TableEntitySource joinTes : joinGroup) {
                        TableInfo ti = sourceTableInfosMap.get(joinTes.getId());
                        if (ti != null) {
                            joinTableInfos.add(ti);
                        }
                    }
                    if (joinTableInfos.isEmpty()) {
                        throw new IllegalArgumentException(
                                "Source table mapping missing for tableId: " + tes.getTableId());
                    }
                    // This branch always replaces currentVertex with the returned vertex, unlike
                    // the single-source branch, which sets it only while it is still null.
                    currentVertex = buildMultiEntityJoin(joinGroup, joinTableInfos, loader, subjectId, vertexes, edges, currentVertex);
                } else {
                    // 单实体 source 路径
                    TableInfo tableInfo = sourceTableInfosMap.get(sourceId);
                    // Every referenced single-entity source must have a TableInfo; otherwise the
                    // build fails with the source id.
                    if (tableInfo == null) {
                        throw new IllegalArgumentException(
                                "Source table mapping missing for sourceId: " + sourceId);
                    }
                    // Same "src_" plus sourceId id scheme as in the table-name build, using the
                    // TableInfo's table name.
                    SourceVertex sv = new SourceVertex("src_" + sourceId, tes.getName(), sourceId, tableInfo.getTableName());
                    vertexes.add(sv);
                    // Only the first single source vertex becomes the head; later ones are added
                    // without edges here.
                    if (currentVertex == null) {
                        currentVertex = sv;
                    }
                }
            }
        }

        // 步骤2：构建 sourceTableMap（字符串物理表名，供 AnalysisLookup 使用）
        Map<String, String> sourceTableMap = new HashMap<>();
        // Built from every entry of sourceTableInfosMap, not only referenced sources, so lookups
        // can reach tables that have no source vertex; null TableInfo entries are left out and
        // make a lookup on that source fail later.
        for (Map.Entry<String, TableInfo> entry : sourceTableInfosMap.entrySet()) {
            if (entry.getValue() != null) {
                sourceTableMap.put(entry.getKey(), entry.getValue().getTableName());
            }
        }

        // 步骤3：创建 Filter 顶点 + 后置过滤
        // 过滤条件按字段拆分：引用 Lookup 产出字段或公式字段的部分放入后置 Filter，其余下推
        FilterNode pushdownFilterNode = null;
        FilterNode postFilterNode = null;

        // Identical filter split to the table-name build: terms on lookup outputs or formula
        // fields go to the post filter, the rest are pushed down.
        if (entity != null && entity.getFilters() != null && !entity.getFilters().isEmpty()) {
            // 收集所有派生字段名（Lookup 产出字段 + 公式字段）
            // 这些字段上的过滤需放在后置 Filter 节点
            Set<String> nonPushdownFieldNames = new HashSet<>();
            if (entity.getProperties() != null) {
                for (Object propObj : entity.getProperties()) {
                    if (propObj instanceof AnalysisProperty) {
                        AnalysisProperty prop = (AnalysisProperty) propObj;
                        // A lookup output is recorded and skipped so the formula check does not
                        // run for it.
                        if (prop.getLookupId() != null) {
                            // Lookup 产出字段：不可下推
                            nonPushdownFieldNames.add(prop.getName());
                            continue;
                        }
                        if (prop.getFormula() != null) {
                            // 公式字段：不可下推
                            nonPushdownFieldNames.add(prop.getName());
                        }
                    }
                }
            }

            // 将过滤条件分两层处理
            IRuntimeFilter runtimeFilter = RuntimeFilterUtil.parseFilter(
                    entity.getFilters(), CompareFilter.class, LogicalFilter.class, null);
            // A null parse result leaves both filter nodes null and skips both filter vertices.
            if (runtimeFilter != null) {
                // Field types come only from the entity's own named and typed properties.
                Map<String, DesigningDataType> fieldTypeMap = buildLeftTypeMap(entity);
                FilterNode fullFilterNode = FilterNodeConverter.convertToFilterNode(runtimeFilter, fieldTypeMap);
                if (fullFilterNode != null) {
                    FilterNodeConverter.ClassifiedFilters classified =
                            FilterNodeConverter.classifyFilterNodeByExclusion(fullFilterNode, nonPushdownFieldNames);
                    pushdownFilterNode = classified.pushdownNode;
                    postFilterNode = classified.postFilterNode;
                }
            }
        }

        // The pushed-down filter follows the source or join chain and precedes pagination and all
        // derived-field vertices.
        if (pushdownFilterNode != null) {
            TransformVertex filterVertex = new TransformVertex(
                    "entity_filter",
                    "entity_filter",
                    VertexType.FILTER,
                    FilterConfig.of(pushdownFilterNode)
            );
            vertexes.add(filterVertex);

            if (currentVertex != null) {
                edges.add(new Edge(currentVertex.getId(), filterVertex.getId()));
            }
            currentVertex = filterVertex;
        }

        // 步骤4：创建分页顶点（仅当 paginationConfig 非空且无后置 filter 时前置，否则延迟）
        // 无后置 filter：分页在 lookup 之前
        // 有后置 filter：分页延迟到 post-filter 之后（见下方）
        boolean paginationInserted = false;
        // Paging before the lookups is used only when no post filter exists. With a post filter,
        // paging first would count rows that the post filter later removes, so the page would hold
        // fewer rows than requested.
        if (paginationConfig != null && postFilterNode == null) {
            TransformVertex paginationVertex = new TransformVertex(
                    "pagination",
                    "pagination",
                    VertexType.PAGINATION,
                    paginationConfig
            );
            vertexes.add(paginationVertex);
            if (currentVertex != null) {
                edges.add(new Edge(currentVertex.getId(), paginationVertex.getId()));
            }
            currentVertex = paginationVertex;
            // Marks that pagination is already placed, so the check after the post filter does not
            // add a second pagination vertex.
            paginationInserted = true;
        }

        // 步骤5：构建 lookup 和 calculated field 顶点
        Map<String, String> aliasToNameMap = buildAliasToNameMap(entity);
        // 通用算子依赖分析：收集所有 lookup 和 formula 节点，
        // 经 OperatorDependencyAnalyzer 排序后按 group 生成顶点
        Vertex tailVertex = buildLookupAndCalcFieldVertexes(entity, sourceTableMap, aliasToNameMap,
                sources, loader, subjectId, vertexes, edges, currentVertex);

        // 步骤6：后置 Filter（依赖派生字段的过滤条件）
        // 位置：在所有 AggregateLookup 和 CalculatedField 之后
        if (postFilterNode != null) {
            // The post filter is chained after the tail returned by the lookup and
            // calculated-field step.
            TransformVertex postFilterVertex = new TransformVertex(
                    "entity_post_filter",
                    "entity_post_filter",
                    VertexType.FILTER,
                    FilterConfig.of(postFilterNode)
            );
            vertexes.add(postFilterVertex);

            if (tailVertex != null) {
                edges.add(new Edge(tailVertex.getId(), postFilterVertex.getId()));
            }
            tailVertex = postFilterVertex;
        }

        // 步骤7：分页顶点（仅当有后置 filter 时，在 post-filter 之后、output 之前插入）
        if (paginationConfig != null && !paginationInserted) {
            TransformVertex paginationVertex = new TransformVertex(
                    "pagination",
                    "pagination",
                    VertexType.PAGINATION,
                    paginationConfig
            );
            vertexes.add(paginationVertex);
            if (tailVertex != null) {
                edges.add(new Edge(tailVertex.getId(), paginationVertex.getId()));
            }
            tailVertex = paginationVertex;
        }

        // 步骤8：创建 OutputVertex（在 postFilter 和分页之后，确保 tail→output 边正确连接）
        OutputVertex outputVertex = new OutputVertex("output", "output", "");
        vertexes.add(outputVertex);

        // tailVertex is null only when nothing before output was created.
        if (tailVertex != null) {
            edges.add(new Edge(tailVertex.getId(), outputVertex.getId()));
        }

        model.setVertexes(vertexes);
        model.setEdges(edges);
        model.setOutputVertexId("output");

        return model;
    }

    /**
     * 构建多实体 join：单表多实体，按 SourceTableBox 的 relations 逐步生成 JOIN 顶点
     *
     * @param joinGroup 同一 tableId 的多个 TableEntitySource
     * @param tableInfos 对应 TableInfo 列表（按顺序与 joinGroup 的 source 对应）
     * @param loader SourceTableBox 实体加载器
     * @param subjectId 主题ID
     * @param vertexes 输出顶点列表
     * @param edges 输出边列表
     * @param prevVertex 前一个 source/join 顶点（可为 null，表示链首）
     * @return 构建好的 join 链最后一个 TransformVertex；若没有生成任何 join，
     *         返回 prevVertex 本身
     */
    private Vertex buildMultiEntityJoin(
            List<TableEntitySource> joinGroup,
            List<TableInfo> tableInfos,
            SourceTableBoxLoader loader,
            String subjectId,
            List<Vertex> vertexes,
            List<Edge> edges,
            Vertex prevVertex) {

        // Every source in the group shares one tableId, so the first source supplies it for
        // loading and for join vertex ids.
        TableEntitySource firstTes = joinGroup.get(0);
        String tableId = firstTes.getTableId();

        // 从 SourceTableBoxLoader 加载 SourceTableBox
        SourceTableBox sourceBox = null;
        // A null loader leaves sourceBox null, which fails right below; loader errors are rethrown
        // with the tableId added.
        if (loader != null) {
            try {
                sourceBox = loader.load(subjectId, tableId);
            } catch (Exception e) {
                throw new IllegalStateException(
                        "Failed to load SourceTableBox for multi-entity source, tableId=" + tableId
                                + ": " + e.getMessage(), e);
            }
        }

        if (sourceBox == null) {
            throw new IllegalStateException(
                    "SourceTableBox is null for multi-entity source, tableId=" + tableId);
        }

        List<AbstractEntity> entities = sourceBox.getEntities();
        List<Relation> relations = sourceBox.getRelations();

        // Relations are required because with two or more entities there is no other way to join
        // them.
        if (relations == null || relations.isEmpty()) {
            throw new IllegalStateException(
                    "Relation list is empty for multi-entity source, tableId=" + tableId);
        }
        // Both lists are checked before pairing because the count comparison below relies on a
        // non-empty entity list.
        if (entities == null || entities.isEmpty()) {
            throw new IllegalStateException(
                    "Entity list is empty for multi-entity source, tableId=" + tableId);
        }
        // TableInfos follow the order of the referenced sources in joinGroup and are paired with
        // the box's entities by the sources' entity names. The box's entity list must therefore
        // match those sources in count. This means every entity of the box needs exactly one
        // referenced source here. A source whose TableInfo was missing is dropped by the caller,
        // so it also ends up failing this count check.
        if (entities.size() != tableInfos.size()) {
            throw new IllegalStateException(
                    "Entity count (" + entities.size() + ") does not match TableInfo count (" + tableInfos.size()
                            + ") for multi-entity source, tableId=" + tableId);
        }

        // 按 entity name 建立物理表名映射：entities[i].name → 同名 joinGroup source 的 tableInfo.tableName
        Map<String, String> entityTableMap = new LinkedHashMap<>();
        // Pairs each box entity with the group source of the same entityName and takes that
        // source's TableInfo. Example: entities [order, item], group [a→item, b→order], infos [Ta,
        // Tb] give order→Tb and item→Ta.
        for (int i = 0; i < entities.size(); i++) {
            String name = entities.get(i).getName();
            for (int j = 0; j < tableInfos.size(); j++) {
                // Entities without a name are never mapped; if two group sources share an
                // entityName, the later index overwrites the earlier mapping.
                if (name != null && name.equals(joinGroup.get(j).getEntityName())) {
                    entityTableMap.put(name, tableInfos.get(j).getTableName());
                }
            }
        }

        // 为每个 TableEntitySource 创建 SourceVertex（按 entityName 绑定物理表名）
        Map<String, SourceVertex> entitySourceVertexMap = new LinkedHashMap<>();
        // Every group source needs an entity of its entityName in the box; otherwise the build
        // fails and lists the names that were found.
        for (TableEntitySource joinTes : joinGroup) {
            String entityName = joinTes.getEntityName();
            String tableName = entityTableMap.get(entityName);
            if (tableName == null) {
                throw new IllegalStateException(
                        "Entity '" + entityName + "' not found in SourceTableBox for tableId=" + tableId
                                + ". Available entities: " + entityTableMap.keySet());
            }
            // Ids include the entity name, e.g. source "s1" with entity "order" becomes
            // "src_s1_order", which keeps ids distinct within one group.
            SourceVertex sv = new SourceVertex(
                    "src_" + joinTes.getId() + "_" + entityName, entityName, joinTes.getId(), tableName);
            // Keyed by entity name, which is how relations below find their vertices.
            entitySourceVertexMap.put(entityName, sv);
            vertexes.add(sv);
        }

        // 按 relations 顺序逐步构建 TransformVertex(join)
        TransformVertex vertex = null;
        // Counts only emitted joins, so skipped relations leave no gaps in the "join_<n>"
        // numbering.
        int joinIdx = 0;

        // Relations are used in box order and build a left-deep chain: the first join combines two
        // source vertices, and each later join uses the previous join as its left input, e.g.
        // ((A⋈B)⋈C).
        for (Relation rel : relations) {
            boolean fromInGroup = entitySourceVertexMap.containsKey(rel.getFromEntity());
            boolean toInGroup = entitySourceVertexMap.containsKey(rel.getToEntity());

            // 两个实体都不在当前 joinGroup → 跳过
            if (!fromInGroup && !toInGroup) {
                continue;
            }
            // 需要两个实体都在 joinGroup 才能 join
            String leftVertexId;
            // Only the first emitted join reads the relation's from-entity; later joins take the
            // accumulated join vertex as the left side.
            if (vertex == null) {
                SourceVertex fromSv = entitySourceVertexMap.get(rel.getFromEntity());
                leftVertexId = fromSv != null ? fromSv.getId() : null;
            } else {
                leftVertexId = vertex.getId();
            }
            // The right side is always the to-entity's source vertex.
            SourceVertex toSv = entitySourceVertexMap.get(rel.getToEntity());
            String rightVertexId = toSv != null ? toSv.getId() : null;

            // A relation with exactly one entity in the group fails here, as does a first relation
            // whose from-entity is missing.
            if (leftVertexId == null || rightVertexId == null) {
                throw new IllegalStateException(
                        "Relation references entity not in join group: from=" + rel.getFromEntity()
                                + ", to=" + rel.getToEntity() + ", tableId=" + tableId);
            }

            // 根据 keepFifthWheel 映射 join 类型
            JoinConfig.JoinType joinType = mapKeepFifthWheelToJoinType(rel);
            // Each relation yields a single equality key from its fromProperty to its toProperty.
            List<JoinConfig.JoinKey> joinKeys = Collections.singletonList(
                    new JoinConfig.JoinKey(rel.getFromProperty(), rel.getToProperty()));

            // The join config names its left and right inputs by vertex id in addition to the
            // edges added below.
            JoinConfig config = new JoinConfig(joinKeys, joinType, leftVertexId, rightVertexId);
            // Ids take the form "join_<tableId>_<n>", e.g. "join_t1_0", so the same index on
            // different tables does not collide.
            TransformVertex joinVertex = new TransformVertex(
                    "join_" + tableId + "_" + joinIdx,
                    "join_" + joinIdx,
                    VertexType.JOIN,
                    config
            );
            vertexes.add(joinVertex);

            // 连接左右两侧顶点到 join 顶点
            edges.add(new Edge(leftVertexId, joinVertex.getId()));
            edges.add(new Edge(rightVertexId, joinVertex.getId()));

            vertex = joinVertex;
            joinIdx++;
        }

        // 若没有构建任何 join（所有 relations 都被跳过），返回 prevVertex
        return vertex != null ? vertex : prevVertex;
    }

    /**
     * 为单个 TableEntitySource 创建 SourceVertex，使用第一个 TableInfo 的表名
     */
    @SuppressWarnings("unused")
    private Vertex createFallbackSourceVertex(TableEntitySource tes, List<TableInfo> tableInfos,
            List<Vertex> vertexes, Vertex prevVertex) {
        // tableInfos must hold at least one entry because only its first table name is used;
        // get(0) throws on an empty list.
        SourceVertex sv = new SourceVertex(
                "src_" + tes.getId(), tes.getName(), tes.getId(), tableInfos.get(0).getTableName());
        vertexes.add(sv);
        // The new vertex is returned as head only when there was no previous vertex.
        return prevVertex == null ? sv : prevVertex;
    }

    /**
     * 从 Relation 的 keepFifthWheel 属性映射到 JoinConfig.JoinType
     *
     * - fromPointKeepFifthWheel=true  : from 侧保留未匹配记录 → LEFT JOIN
     * - toPointKeepFifthWheel=true    : to 侧保留未匹配记录 → RIGHT JOIN
     * - 两个都为 true                   : FULL OUTER JOIN
     * - 两个都为 false                  : INNER JOIN
     */
    private JoinConfig.JoinType mapKeepFifthWheelToJoinType(Relation relation) {
        boolean keepFrom = relation.isFromPointKeepFifthWheel();
        boolean keepTo = relation.isToPointKeepFifthWheel();

        // Both flags are tested first, so a relation that keeps both sides becomes FULL rather
        // than LEFT.
        if (keepFrom && keepTo) {
            return JoinConfig.JoinType.FULL;
        } else if (keepFrom) {
            return JoinConfig.JoinType.LEFT;
        } else if (keepTo) {
            return JoinConfig.JoinType.RIGHT;
        } else {
            return JoinConfig.JoinType.INNER;
        }
    }

    /**
     * 构建 AggregateLookupConfig
     *
     * 字段映射：
     * - lookup.sourceId → sourceTableMap.get(sourceId) → aggregateTableName
     * - matchFilters[i].value → leftKey, matchFilters[i].proprety → rightKey
     * - refProperties[i].property + .aggregation + .name → AggregateField
     * - lookup.filters → preFilter
     * - joinType 统一为 LEFT
     *
     * rightCastType 计算：
     * - left/right 类型相同 → 不 cast
     * - NUMBER ↔ DATETIME → 不 cast
     * - 其他情况 → 按左侧类型 cast 右侧
     * - 类型未知则不 cast
     *
     * @param sourceBoxCache  SourceTableBox 缓存（跨 lookup 传递）
     */
    private AggregateLookupConfig buildAggregateLookupConfig(AnalysisLookup lookup,
            Map<String, String> sourceTableMap, AnalysisEntity currentEntity,
            List<AbstractSource> sources, SourceTableBoxLoader loader, String subjectId,
            Map<String, SourceTableBox> sourceBoxCache) {
        // The lookup always joins the current chain to one aggregated table, LEFT, with keys,
        // aggregate fields and an optional pre-filter filled in below.
        AggregateLookupConfig config = new AggregateLookupConfig();

        // sourceId → 聚集数据表名
        String aggregateTableName = sourceTableMap.get(lookup.getSourceId());
        if (aggregateTableName == null) {
            throw new IllegalArgumentException(
                    "Source table mapping missing for sourceId: " + lookup.getSourceId());
        }
        config.setAggregateTableName(aggregateTableName);
        config.setSourceId(lookup.getSourceId());

        // 构建左侧/右侧类型映射
        Map<String, DesigningDataType> leftTypeMap = buildLeftTypeMap(currentEntity);
        // The right type map may be empty (no loader, unknown source, failed load), and then every
        // key gets a null cast type.
        Map<String, DesigningDataType> rightTypeMap = resolveRightTypeMap(
                lookup, sources, loader, subjectId, sourceBoxCache);

        // JoinKeys — matchFilters[i].value → leftKey, matchFilters[i].proprety → rightKey
        List<AggregateLookupConfig.JoinKey> joinKeys = new ArrayList<>();
        if (lookup.getMatchFilters() != null) {
            for (FilterItem matchFilter : lookup.getMatchFilters()) {
                // The match filter's value names the field on the current chain and its property
                // names the field in the aggregated table.
                String leftField = matchFilter.getValue() != null ? matchFilter.getValue().toString() : null;
                String rightField = matchFilter.getProprety();
                // Example: left NUMBER with right STRING gives "DOUBLE"; left STRING with right
                // NUMBER gives "VARCHAR"; NUMBER with DATETIME gives null.
                String rightCastType = computeRightCastType(
                        leftField, rightField, leftTypeMap, rightTypeMap);
                joinKeys.add(new AggregateLookupConfig.JoinKey(leftField, rightField, rightCastType));
            }
        }
        config.setJoinKeys(joinKeys);

        // AggregateFields — 每个 refProperty 对应一个 AggregateField
        List<AggregateLookupConfig.AggregateField> aggregateFields = new ArrayList<>();
        if (lookup.getRefProperties() != null) {
            for (RefProperty refProp : lookup.getRefProperties()) {
                AggregateLookupConfig.AggregateType aggType = mapAggregationType(refProp.getAggregation());
                // 每个 refProperty 独立对应一个 AggregateField（不合并）
                String sourceField = refProp.getProperty();
                // The output alias falls back to the source field name, the same rule
                // collectOperatorNodes uses for produced field names, so dependency ordering and
                // the lookup output agree.
                String alias = refProp.getName() != null ? refProp.getName() : sourceField;
                AggregateLookupConfig.AggregateField field = new AggregateLookupConfig.AggregateField(
                        sourceField, aggType, alias);
                aggregateFields.add(field);
            }
        }
        config.setAggregateFields(aggregateFields);

        // 预过滤 — lookup.filters 解析为 FilterNode
        if (lookup.getFilters() != null && !lookup.getFilters().isEmpty()) {
            // Unlike entity filters, the lookup pre-filter is converted without a field type map.
            IRuntimeFilter runtimeFilter = RuntimeFilterUtil.parseFilter(
                    lookup.getFilters(), CompareFilter.class, LogicalFilter.class, null);
            if (runtimeFilter != null) {
                FilterNode filterNode = FilterNodeConverter.convertToFilterNode(runtimeFilter);
                if (filterNode != null) {
                    config.setPreFilter(FilterConfig.of(filterNode));
                }
            }
        }

        // 关联类型固定为 LEFT
        config.setJoinType(AggregateLookupConfig.JoinType.LEFT);

        return config;
    }

    /**
     * DesigningDataType → DuckDB 类型映射
     */
    private static String mapDesigningDataTypeToDuckDBType(DesigningDataType type) {
        // Types other than NUMBER, STRING and DATETIME map to null, which means no cast.
        if (type == null) return null;
        switch (type) {
            case NUMBER: return "DOUBLE";
            case STRING: return "VARCHAR";
            case DATETIME: return "TIMESTAMP";
            default: return null;
        }
    }

    /**
     * 构建左侧字段类型映射（AnalysisEntity.properties 中所有有名称和类型的 AnalysisProperty）
     */
    private Map<String, DesigningDataType> buildLeftTypeMap(AnalysisEntity entity) {
        // Later properties with a repeated name overwrite earlier ones; properties missing a name
        // or type are left out.
        Map<String, DesigningDataType> map = new HashMap<>();
        if (entity != null && entity.getProperties() != null) {
            for (Object propObj : entity.getProperties()) {
                if (propObj instanceof AnalysisProperty) {
                    AnalysisProperty p = (AnalysisProperty) propObj;
                    if (p.getName() != null && p.getDataType() != null) {
                        map.put(p.getName(), p.getDataType());
                    }
                }
            }
        }
        return map;
    }

    /**
     * 解析右侧字段类型映射 — 从 SourceTableBox 加载右侧表属性类型
     *
     * 加载失败或信息不足时返回空映射。
     *
     * @param sourceBoxCache SourceTableBox 缓存（跨 lookup 传递，避免重复加载）
     */
    private Map<String, DesigningDataType> resolveRightTypeMap(
            AnalysisLookup lookup, List<AbstractSource> sources,
            SourceTableBoxLoader loader, String subjectId,
            Map<String, SourceTableBox> sourceBoxCache) {
        // Any missing input yields an empty map, so the lookup is still built, just without casts.
        Map<String, DesigningDataType> empty = java.util.Collections.emptyMap();
        if (lookup == null || loader == null || subjectId == null
                || sources == null || sourceBoxCache == null) {
            return empty;
        }

        // 通过 sourceId 找到 TableEntitySource
        TableEntitySource tes = null;
        String lookupSourceId = lookup.getSourceId();
        if (lookupSourceId == null) return empty;
        // The first TableEntitySource with the lookup's sourceId is used.
        for (AbstractSource s : sources) {
            if (s instanceof TableEntitySource
                    && lookupSourceId.equals(((TableEntitySource) s).getId())) {
                tes = (TableEntitySource) s;
                break;
            }
        }
        if (tes == null || tes.getTableId() == null) return empty;

        String tableId = tes.getTableId();

        // 缓存查找，避免重复加载同一 SourceTableBox（加载失败也缓存 null）
        SourceTableBox sourceBox;
        // containsKey tells a cached failed load (null) apart from a table not yet tried, so each
        // tableId is loaded at most once per cache.
        if (sourceBoxCache.containsKey(tableId)) {
            sourceBox = sourceBoxCache.get(tableId);
        } else {
            SourceTableBox loaded = null;
            try {
                loaded = loader.load(subjectId, tableId);
            } catch (Exception e) {
                // A failed load is logged and cached as null instead of failing the build, because
                // the types only affect casting.
                LogUtil.warn("Failed to load SourceTableBox for rightCastType resolution, tableId="
                        + tableId + ": " + e.getMessage());
            }
            sourceBoxCache.put(tableId, loaded);
            sourceBox = loaded;
        }
        if (sourceBox == null || sourceBox.getEntities() == null) {
            return empty;
        }

        Map<String, DesigningDataType> map = new HashMap<>();
        String expectedEntityName = tes.getEntityName();
        // With a named source, only the entity of that name (or unnamed entities) contribute. With
        // no entity name, all entities are merged and a repeated property name keeps the last type
        // seen.
        for (AbstractEntity entity : sourceBox.getEntities()) {
            // 当 entityName 不为空时，仅提取名称匹配的实体属性
            if (expectedEntityName != null && entity.getName() != null
                    && !expectedEntityName.equals(entity.getName())) {
                continue;
            }
            if (entity.getProperties() != null) {
                for (Object propObj : entity.getProperties()) {
                    if (propObj instanceof Property) {
                        Property p = (Property) propObj;
                        if (p.getName() != null && p.getDataType() != null) {
                            map.put(p.getName(), p.getDataType());
                        }
                    }
                }
            }
        }

        return map;
    }

    /**
     * 计算右侧 cast 类型 — 仅在类型不同且非 NUMBER↔DATETIME 时 cast
     */
    private String computeRightCastType(String leftField, String rightField,
            Map<String, DesigningDataType> leftTypeMap, Map<String, DesigningDataType> rightTypeMap) {
        // Either field name missing means no cast.
        if (leftField == null || rightField == null) return null;

        DesigningDataType leftType = leftTypeMap.get(leftField);
        DesigningDataType rightType = rightTypeMap.get(rightField);

        // 类型未知 → 不 cast
        if (leftType == null || rightType == null) return null;

        // 类型相同 → 不 cast
        if (leftType == rightType) return null;

        // NUMBER ↔ DATETIME：不 cast
        if ((leftType == DesigningDataType.NUMBER && rightType == DesigningDataType.DATETIME)
                || (leftType == DesigningDataType.DATETIME && rightType == DesigningDataType.NUMBER)) {
            return null;
        }

        // 其他情况：按左侧类型 cast 右侧
        return mapDesigningDataTypeToDuckDBType(leftType);
    }

    /**
     * 构建排序键字符串 — 从 JoinKeys 的 rightField 字段解析
     *
     * @param joinKeys 按 matchFilters 顺序排列的 JoinKey 列表
     * @return 逗号分隔的排序键列表，如 "field1, field2"
     */
    @SuppressWarnings("unused")
    private String buildJoinKeyOrderBy(List<AggregateLookupConfig.JoinKey> joinKeys) {
        // Returns null rather than an empty string for no keys.
        if (joinKeys == null || joinKeys.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < joinKeys.size(); i++) {
            if (i > 0) sb.append(", ");
            // Right fields are joined with ", ", e.g. keys on "a" and "b" give "a, b".
            sb.append(joinKeys.get(i).getRightField());
        }
        return sb.toString();
    }

    /**
     * 映射聚集类型枚举 AggregationType → AggregateLookupConfig.AggregateType
     */
    private AggregateLookupConfig.AggregateType mapAggregationType(AggregationType aggregationType) {
        // A missing aggregation defaults to FIRST_VALUE, and so does any constant without a case
        // below.
        if (aggregationType == null) {
            return AggregateLookupConfig.AggregateType.FIRST_VALUE;
        }
        switch (aggregationType) {
            case FIRST_VALUE: return AggregateLookupConfig.AggregateType.FIRST_VALUE;
            case COUNT: return AggregateLookupConfig.AggregateType.COUNT;
            case DISTINCT_COUNT: return AggregateLookupConfig.AggregateType.DISTINCT_COUNT;
            case SUM: return AggregateLookupConfig.AggregateType.SUM;
            case AVG: return AggregateLookupConfig.AggregateType.AVG;
            case MAX: return AggregateLookupConfig.AggregateType.MAX;
            case MIN: return AggregateLookupConfig.AggregateType.MIN;
            default: return AggregateLookupConfig.AggregateType.FIRST_VALUE;
        }
    }

    /**
     * 解析过滤值：检测 JSON 数组格式并转换为 Java 对象
     */
    private Object parseFilterValue(Object value) {
        // Only strings are inspected; any other type is returned as is.
        if (value instanceof String) {
            String strVal = ((String) value).trim();
            // The check runs on the trimmed text, e.g. " [\"a\",\"b\"] " becomes the list [a, b].
            if (strVal.startsWith("[") && strVal.endsWith("]")) {
                try {
                    return JsonUtil.decodeFromStringToList(strVal, String.class);
                } catch (Exception e) {
                    // Text that looks like an array but fails to parse is returned as the
                    // original, untrimmed value.
                    return value;
                }
            }
        }
        return value;
    }

    // ========== Lookup/CalcField 算子生成 ==========

    /**
     * 替换计算字段公式中的 alias → name 引用
     *
     * 处理引用格式 [fieldName] 或 [NodeId_fieldName]，
     * 存在 NodeId 前置时仅替换 NodeId_ 之后的字段名部分
     *
     * @param formula 原始公式
     * @param aliasToNameMap alias → name 映射（仅包含 alias ≠ name 的条目）
     * @return 替换后的公式（alias 已替换为 name）
     */
    private String replaceAliasWithName(String formula, Map<String, String> aliasToNameMap) {
        // Without aliases to replace the formula is returned unchanged.
        if (formula == null || aliasToNameMap.isEmpty()) return formula;

        // Each reference is a pair of an optional node id and a field name.
        String[][] refs = com.dornemex.abi.etl.batch.util.FieldReferenceParser.extractAllFieldReferences(formula);
        if (refs.length == 0) return formula;

        String result = formula;
        // Example: alias "Sales" for name "amt" turns "[Sales]*2" into "[amt]*2" and "[n1_Sales]"
        // into "[n1_amt]"; String.replace rewrites every occurrence of that reference.
        for (String[] ref : refs) {
            String nodeId = ref[0];
            String fieldName = ref[1];
            String name = aliasToNameMap.get(fieldName);
            if (name != null) {
                if (nodeId != null) {
                    result = result.replace(
                            "[" + nodeId + "_" + fieldName + "]",
                            "[" + nodeId + "_" + name + "]");
                } else {
                    result = result.replace("[" + fieldName + "]", "[" + name + "]");
                }
            }
        }
        return result;
    }

    /**
     * 构建 alias → name 映射 — 遍历实体所有属性，收集 alias ≠ name 的条目
     *
     * 用于 formula 中 alias → name 替换；无差异的不需要替换
     *
     * @param entity 分析实体
     * @return alias → name 映射
     */
    private Map<String, String> buildAliasToNameMap(AnalysisEntity entity) {
        // Only aliases that differ from their name are kept, so identical pairs never cause a
        // rewrite.
        Map<String, String> aliasToNameMap = new HashMap<>();
        if (entity == null || entity.getProperties() == null) {
            return aliasToNameMap;
        }

        for (Object propObj : entity.getProperties()) {
            if (propObj instanceof AnalysisProperty) {
                AnalysisProperty prop = (AnalysisProperty) propObj;
                String alias = prop.getAlias();
                String name = prop.getName();
                // 仅 alias ≠ name 时才添加映射
                if (alias != null && name != null && !alias.equals(name)) {
                    aliasToNameMap.put(alias, name);
                }
            }
        }
        return aliasToNameMap;
    }

    /**
     * 算子节点收集结果：nodes 列表和 sourceFields 集合
     */
    private static class NodeCollectionResult {
        /**
         * Lookup nodes come first in lookup order, then formula nodes in property order;
         * sourceFields are the names available before any operator runs.
         */
        private final List<OperatorDependencyAnalyzer.OperatorNode> nodes;
        private final Set<String> sourceFields;

        NodeCollectionResult(List<OperatorDependencyAnalyzer.OperatorNode> nodes, Set<String> sourceFields) {
            this.nodes = nodes;
            this.sourceFields = sourceFields;
        }
    }

    /**
     * 收集实体上的所有算子节点（lookup + formula），供通用依赖分析使用
     */
    private NodeCollectionResult collectOperatorNodes(AnalysisEntity entity,
                                                       Map<String, String> aliasToNameMap) {
        // With a null entity both collections are returned empty, which makes the caller skip all
        // operator vertices.
        List<OperatorDependencyAnalyzer.OperatorNode> nodes = new ArrayList<>();
        Set<String> sourceFields = new HashSet<>();

        if (entity == null) {
            return new NodeCollectionResult(nodes, sourceFields);
        }

        // 1. 收集源字段（有 sourceId、无 formula、无 lookupId 的 AnalysisProperty）
        if (entity.getProperties() != null) {
            for (Object propObj : entity.getProperties()) {
                if (propObj instanceof AnalysisProperty) {
                    AnalysisProperty prop = (AnalysisProperty) propObj;
                    if (prop.getSourceId() != null
                            && prop.getLookupId() == null
                            && prop.getFormula() == null
                            && prop.getName() != null) {
                        sourceFields.add(prop.getName());
                    }
                }
            }
        }

        // 2. 收集 lookup 节点
        if (entity.getLookups() != null) {
            for (AnalysisLookup lookup : entity.getLookups()) {
                // 产出字段：refProperties 的 name（无 name 时用 property）
                Set<String> produced = new HashSet<>();
                if (lookup.getRefProperties() != null) {
                    for (RefProperty rp : lookup.getRefProperties()) {
                        String outName = rp.getName() != null ? rp.getName() : rp.getProperty();
                        if (outName != null) {
                            produced.add(outName);
                        }
                    }
                }

                // 输入字段：matchFilters 的 value
                Set<String> required = new HashSet<>();
                // Required fields are the left-side key names, so a lookup keyed on a derived
                // field is ordered after the operator that produces it.
                if (lookup.getMatchFilters() != null) {
                    for (FilterItem fi : lookup.getMatchFilters()) {
                        String value = fi.getValue();
                        if (value != null) {
                            required.add(value);
                        }
                    }
                }

                // The node id matches the vertex id later built for this lookup.
                String nodeId = "lookup_" + lookup.getId();
                nodes.add(new OperatorDependencyAnalyzer.OperatorNode(
                        nodeId,
                        OperatorDependencyAnalyzer.OperatorNodeType.LOOKUP,
                        produced,
                        required,
                        lookup
                ));
            }
        }

        // 3. 收集 formula 节点
        if (entity.getProperties() != null) {
            for (Object propObj : entity.getProperties()) {
                if (!(propObj instanceof AnalysisProperty)) continue;
                AnalysisProperty prop = (AnalysisProperty) propObj;
                // Both a formula and a name are required; unnamed formula properties produce no
                // node.
                if (prop.getFormula() != null && prop.getName() != null) {
                    // alias → name 替换
                    String replacedFormula = replaceAliasWithName(prop.getFormula(), aliasToNameMap);

                    // 解析 formula 中的字段引用作为输入字段
                    Set<String> required = new HashSet<>();
                    String[][] refs = com.dornemex.abi.etl.batch.util.FieldReferenceParser.extractAllFieldReferences(replacedFormula);
                    for (String[] ref : refs) {
                        String fieldName = ref[1];
                        if (fieldName != null) {
                            // alias 已由 replaceAliasWithName 替换，此处 aliasToNameMap 为 identity fallback
                            String resolved = aliasToNameMap.getOrDefault(fieldName, fieldName);
                            required.add(resolved);
                        }
                    }

                    // dataType 持久化名
                    String dataTypeStr = prop.getDataType() != null
                            ? prop.getDataType().toPersistence() : null;

                    // 创建 CalculatedField 配置（formula 已 alias → name 替换）
                    CalculatedFieldConfig.CalculatedField cf = new CalculatedFieldConfig.CalculatedField(
                            prop.getName(),
                            replacedFormula,
                            dataTypeStr
                    );

                    // The node id uses the field name, while the emitted vertex ids are numbered
                    // per group ("calc_0", "calc_1"...).
                    String nodeId = "calc_" + prop.getName();
                    Set<String> produced = new HashSet<>();
                    produced.add(prop.getName());
                    nodes.add(new OperatorDependencyAnalyzer.OperatorNode(
                            nodeId,
                            OperatorDependencyAnalyzer.OperatorNodeType.CALC_FIELD,
                            produced,
                            required,
                            cf
                    ));
                }
            }
        }

        return new NodeCollectionResult(nodes, sourceFields);
    }

    /**
     * 构建所有 lookup 和 calculated field 顶点，使用通用依赖分析统一排序。
     *
     * 步骤 1：收集所有 lookup 和 formula 节点
     * 步骤 2：OperatorDependencyAnalyzer 排序，输出按 group 分组的有序列表
     * 步骤 3：按 group 顺序生成顶点并链接边
     *
     * @param entity 分析实体
     * @param sourceTableMap sourceId → 物理表名 映射
     * @param aliasToNameMap alias → name 映射
     * @param sources 数据源列表
     * @param loader SourceTableBox 加载器（可为 null）
     * @param subjectId 主题ID（可为 null）
     * @param vertexes 输出顶点列表
     * @param edges 输出边列表
     * @param prevVertex 前一个顶点
     * @return 最后一个顶点，若无节点则返回 prevVertex
     */
    private Vertex buildLookupAndCalcFieldVertexes(AnalysisEntity entity,
                                                    Map<String, String> sourceTableMap,
                                                    Map<String, String> aliasToNameMap,
                                                    List<AbstractSource> sources,
                                                    SourceTableBoxLoader loader,
                                                    String subjectId,
                                                    List<Vertex> vertexes,
                                                    List<Edge> edges,
                                                    Vertex prevVertex) {
        // 收集所有算子节点
        NodeCollectionResult collected = collectOperatorNodes(entity, aliasToNameMap);

        // With no lookups or formulas, the caller's tail is returned unchanged and no vertex is
        // added.
        if (collected.nodes.isEmpty()) {
            return prevVertex;
        }

        // 依赖分析排序
        OperatorDependencyAnalyzer analyzer = new OperatorDependencyAnalyzer();
        // The analyzer orders nodes so that each one comes after the producers of its required
        // fields, starting from sourceFields.
        OperatorDependencyAnalyzer.AnalysisResult result = analyzer.analyze(
                collected.nodes, collected.sourceFields);

        // SourceTableBox 缓存（resolveRightTypeMap 中避免重复加载）
        Map<String, SourceTableBox> sourceBoxCache = new HashMap<>();

        int calcIndex = 0;
        Vertex currentVertex = prevVertex;

        for (OperatorDependencyAnalyzer.OperatorGroup group : result.getOrderedGroups()) {
            if (group.getType() == OperatorDependencyAnalyzer.OperatorNodeType.LOOKUP) {
                // LOOKUP group：取第一个节点生成一个 AggregateLookup 顶点
                OperatorDependencyAnalyzer.OperatorNode node = group.getNodes().get(0);
                // The config of a LOOKUP node is the AnalysisLookup stored by
                // collectOperatorNodes.
                AnalysisLookup lookup = (AnalysisLookup) node.getConfig();

                AggregateLookupConfig config = buildAggregateLookupConfig(
                        lookup, sourceTableMap, entity, sources, loader, subjectId, sourceBoxCache);
                String vertexId = "lookup_" + lookup.getId();
                TransformVertex tv = new TransformVertex(
                        vertexId, vertexId,
                        VertexType.AGGREGATE_LOOKUP,
                        config
                );
                vertexes.add(tv);

                // Each group's vertex is chained after the previous one, which keeps the graph a
                // single line.
                if (currentVertex != null) {
                    edges.add(new Edge(currentVertex.getId(), tv.getId()));
                }
                currentVertex = tv;
            } else {
                // CALC_FIELD group：group 内所有 calc field 合并为一个 CalculatedField 顶点
                List<CalculatedFieldConfig.CalculatedField> calcFields = new ArrayList<>();
                for (OperatorDependencyAnalyzer.OperatorNode node : group.getNodes()) {
                    // Grouped calculated fields are evaluated in one vertex, in the group's node
                    // order.
                    calcFields.add((CalculatedFieldConfig.CalculatedField) node.getConfig());
                }
                CalculatedFieldConfig calcConfig = new CalculatedFieldConfig(calcFields);
                // The index counts calculated-field groups only, so ids run "calc_0", "calc_1"
                // regardless of interleaved lookups.
                String vertexId = "calc_" + calcIndex;
                calcIndex++;
                TransformVertex calcVertex = new TransformVertex(
                        vertexId, vertexId,
                        VertexType.CALCULATED_FIELD,
                        calcConfig
                );
                vertexes.add(calcVertex);

                if (currentVertex != null) {
                    edges.add(new Edge(currentVertex.getId(), calcVertex.getId()));
                }
                currentVertex = calcVertex;
            }
        }

        // The last emitted lookup or calculated-field vertex becomes the tail for the post filter,
        // pagination or output.
        return currentVertex;
    }
}
