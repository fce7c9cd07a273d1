/*
 * Rewrites a runtime DAG by collapsing runs of FILTER, CALCULATED_FIELD and SORT vertices into
 * single TRANSFORM vertices. analyze walks the graph into branch-free linear chains, offers each
 * chain to the registered strategies in priority order, and collects the accepted FusionGroups;
 * buildOptimizedModel then copies the graph, swapping each group for one fused vertex, remapping
 * edges onto it and redirecting the output id. Strategies must be registered before analyze, since
 * with none the input model is returned untouched. A new FusionContext is created per call and
 * shared with every strategy during it.
 */
package com.dornemex.abi.etl.batch.fusion;

import com.dornemex.abi.etl.batch.runtime.Edge;
import com.dornemex.abi.etl.batch.runtime.GraphRuntimeModel;
import com.dornemex.abi.etl.batch.runtime.TransformVertex;
import com.dornemex.abi.etl.batch.runtime.Vertex;
import com.dornemex.abi.etl.batch.runtime.VertexType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 算子融合器
 * 分析 DAG 模型，识别可融合的算子序列，并生成优化后的模型
 * 
 * 融合分析流程：
 * 1. 识别可融合的算子序列（线性链）
 * 2. 应用融合策略判断是否可以融合
 * 3. 生成融合组
 * 4. 构建优化后的 DAG 模型
 */
public class OperatorFusion {

    /**
     * 融合策略列表（按优先级排序）
     */
    private final List<FusionStrategy> strategies;

    /**
     * 是否启用融合
     */
    private final boolean enabled;

    public OperatorFusion() {
        this(true);
    }

    public OperatorFusion(boolean enabled) {
        this.enabled = enabled;
        this.strategies = new ArrayList<>();
    }

    /**
     * 注册融合策略
     */
    public void registerStrategy(FusionStrategy strategy) {
        // Disabled strategies are dropped at registration and never reconsulted, so isEnabled is
        // read only once.
        if (strategy != null && strategy.isEnabled()) {
            // Re-sorting after every add keeps the list in ascending priority; List.sort is
            // stable, so strategies with equal priority keep registration order.
            this.strategies.add(strategy);
            // 按优先级排序
            this.strategies.sort(Comparator.comparingInt(FusionStrategy::getPriority));
        }
    }

    /**
     * 获取所有已注册的策略
     */
    public List<FusionStrategy> getStrategies() {
        return Collections.unmodifiableList(strategies);
    }

    /**
     * 分析 DAG 模型并生成优化后的模型
     *
     * @param model 原始 DAG 模型
     * @return 优化后的 DAG 模型（可能包含融合算子）
     */
    public FusionResult analyze(GraphRuntimeModel model) {
        // Returns the same model instance with no groups, a zero count and fusionApplied=false.
        if (!enabled || strategies.isEmpty()) {
            return FusionResult.noFusion(model);
        }

        FusionContext context = new FusionContext(model);
        List<FusionGroup> fusionGroups = new ArrayList<>();

        // 1. 找到所有线性链
        List<List<Vertex>> linearChains = findLinearChains(model);

        // 已经被融合过的算子
        Set<Vertex> fusedVertices = new HashSet<>();

        // 2. 对每个链尝试融合
        for (List<Vertex> chain : linearChains) {
            // 跳过长度不足的链
            if (chain.size() < 2) {
                continue;
            }

            // Skips a chain if any of its vertices already belongs to an accepted group, so no
            // vertex ends up in two fused vertices.
            boolean alreadyFused = chain.stream().anyMatch(fusedVertices::contains);
            if (alreadyFused) {
                continue;
            }

            // 尝试融合
            FusionGroup fusionGroup = tryFuse(chain, context);
            // A null or one-vertex group leaves the chain unfused; only accepted chains are
            // recorded, and the count grows by the chain length, e.g. FILTER→SORT adds 2.
            if (fusionGroup != null && fusionGroup.isValid()) {
                fusionGroups.add(fusionGroup);
                fusedVertices.addAll(chain);
                context.markFusionApplied(chain.size());
            }
        }

        // 3. 构建优化后的模型
        GraphRuntimeModel optimizedModel = buildOptimizedModel(model, fusionGroups, fusedVertices);

        // Even when no chain was accepted the result carries a model, here the original instance
        // handed back by buildOptimizedModel.
        return new FusionResult(optimizedModel, fusionGroups, context.isFusionApplied(), context.getFusedOperatorCount());
    }

    /**
     * 尝试对算子序列进行融合
     */
    private FusionGroup tryFuse(List<Vertex> chain, FusionContext context) {
        // The first strategy in priority order whose canFuse accepts the chain decides alone; if
        // its fuse yields nothing usable, lower-priority strategies are not tried.
        for (FusionStrategy strategy : strategies) {
            if (strategy.canFuse(chain, context)) {
                return strategy.fuse(chain, context);
            }
        }
        return null;
    }

    /**
     * 找到模型中所有的线性链
     * 线性链定义：连续的可融合算子，且中间没有分支
     */
    private List<List<Vertex>> findLinearChains(GraphRuntimeModel model) {
        List<List<Vertex>> chains = new ArrayList<>();
        Set<String> processed = new HashSet<>();

        // Vertices are visited in model order and walks only go forward, so the chains found
        // depend on that order: with F→C→S listed as C, F, S the walk yields [C, S] and F is left
        // alone, because findNext of F gives the already processed C.
        for (Vertex vertex : model.getVertexes()) {
            // 跳过已处理的
            if (processed.contains(vertex.getId())) {
                continue;
            }

            // 只能从可融合的算子开始追踪链
            if (!isFusibleType(vertex.getType())) {
                continue;
            }

            // 跳过 Source（它不能被融合）
            if (vertex.getType() == VertexType.SOURCE) {
                continue;
            }

            // 追踪线性链
            List<Vertex> chain = new ArrayList<>();
            Vertex current = vertex;

            // The walk stops on a processed vertex, a non-fusible type, or a vertex with more than
            // one outgoing or incoming edge; such a branching vertex is never added, not even as a
            // chain start.
            while (current != null && !processed.contains(current.getId()) && isFusibleType(current.getType())) {
                // 检查是否有分支（多个下游或多个上游）
                if (hasMultipleSuccessors(model, current) || hasMultiplePredecessors(model, current)) {
                    break;
                }

                chain.add(current);
                // Marking before moving on keeps each vertex in at most one candidate chain.
                processed.add(current.getId());

                // 找下一个节点
                Vertex next = model.findNext(current);
                if (next == null || !isFusibleType(next.getType())) {
                    break;
                }

                // 检查下一个节点是否有多个上游
                if (hasMultiplePredecessors(model, next)) {
                    break;
                }

                current = next;
            }

            // 至少要有2个算子才能形成有效融合链
            if (chain.size() >= 2) {
                chains.add(chain);
            }
        }

        return chains;
    }

    /**
     * 判断算子类型是否可融合
     */
    private boolean isFusibleType(VertexType type) {
        // SOURCE, TRANSFORM and all other types are excluded, so they only ever bound a chain.
        return type == VertexType.FILTER || type == VertexType.CALCULATED_FIELD || type == VertexType.SORT;
    }

    /**
     * 检查算子是否有多个下游
     */
    private boolean hasMultipleSuccessors(GraphRuntimeModel model, Vertex vertex) {
        // Counts edges leaving the vertex and stops at the second; parallel edges count
        // separately.
        int count = 0;
        for (Edge edge : model.getEdges()) {
            if (edge.getFromId().equals(vertex.getId())) {
                count++;
                if (count > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查算子是否有多个上游
     */
    private boolean hasMultiplePredecessors(GraphRuntimeModel model, Vertex vertex) {
        int count = 0;
        for (Edge edge : model.getEdges()) {
            if (edge.getToId().equals(vertex.getId())) {
                count++;
                if (count > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 构建优化后的 DAG 模型
     */
    private GraphRuntimeModel buildOptimizedModel(GraphRuntimeModel original, List<FusionGroup> fusionGroups,
            Set<Vertex> fusedVertices) {

        // With no groups the original instance comes back, not a copy.
        if (fusionGroups.isEmpty()) {
            // 没有融合，直接返回原模型
            return original;
        }

        // 1. 创建新的模型
        GraphRuntimeModel optimized = new GraphRuntimeModel();
        // Set first as a default; it is overwritten later only if the output vertex was fused.
        optimized.setOutputVertexId(original.getOutputVertexId());

        // 2. 构建算子 ID 到融合组的映射
        Map<String, FusionGroup> vertexToFusionGroup = new HashMap<>();
        for (FusionGroup group : fusionGroups) {
            for (Vertex vertex : group.getVertices()) {
                vertexToFusionGroup.put(vertex.getId(), group);
            }
        }

        // 3. 添加非融合算子，被融合的算子以融合算子替换
        List<Vertex> newVertices = new ArrayList<>();
        Set<String> addedFusionGroups = new HashSet<>(); // 记录已添加的融合组

        // Each group's fused vertex takes the slot of its first member in original order and later
        // members add nothing, e.g. [S, F, C, T] with {F, C} fused becomes [S, fused_…, T].
        // Unfused vertices are the original instances, shared with the input model.
        for (Vertex vertex : original.getVertexes()) {
            if (fusedVertices.contains(vertex)) {
                // 这是被融合的算子
                FusionGroup group = vertexToFusionGroup.get(vertex.getId());
                if (group != null && !addedFusionGroups.contains(group.getId())) {
                    // 创建融合后的算子（每个融合组只添加一次）
                    Vertex fusedVertex = createFusedVertex(group);
                    newVertices.add(fusedVertex);
                    addedFusionGroups.add(group.getId());
                }
            } else {
                // 非融合算子，直接添加
                newVertices.add(vertex);
            }
        }

        optimized.getVertexes().addAll(newVertices);

        // 4. 构建新的边
        List<Edge> newEdges = buildOptimizedEdges(original, fusionGroups, vertexToFusionGroup);
        optimized.getEdges().addAll(newEdges);

        // 5. 更新输出算子 ID
        updateOutputVertexId(optimized, original.getOutputVertexId(), vertexToFusionGroup);

        return optimized;
    }

    /**
     * 创建融合后的算子
     */
    private Vertex createFusedVertex(FusionGroup group) {
        // 使用首尾算子的名称
        Vertex firstVertex = group.getStartVertex();
        // The fused vertex reuses the group id, which is what the rebuilt edges and output id
        // point to, and is named after its first and last members, e.g. Fused[filter1→sort1]; its
        // config has no SQL.
        Vertex lastVertex = group.getEndVertex();

        // 创建融合配置
        FusedOperatorConfig fusedConfig = new FusedOperatorConfig(group);

        // 创建融合 Vertex，类型为 TRANSFORM
        TransformVertex fusedVertex = new TransformVertex(group.getId(),
                "Fused[" + firstVertex.getName() + "→" + lastVertex.getName() + "]", VertexType.TRANSFORM,
                fusedConfig);

        return fusedVertex;
    }

    /**
     * 构建优化后的边
     */
    private List<Edge> buildOptimizedEdges(GraphRuntimeModel original, List<FusionGroup> fusionGroups,
            Map<String, FusionGroup> vertexToFusionGroup) {

        List<Edge> newEdges = new ArrayList<>();

        // 构建融合组到新算子 ID 的映射
        Map<String, String> fusionGroupToVertexId = new HashMap<>();
        for (FusionGroup group : fusionGroups) {
            fusionGroupToVertexId.put(group.getId(), group.getId());
        }

        // 原始算子 ID 到新算子 ID 的映射
        Map<String, String> vertexIdMapping = new HashMap<>();
        // Maps every member id to its group id; ids outside any group keep their own id through
        // getOrDefault below.
        for (FusionGroup group : fusionGroups) {
            String fusedVertexId = group.getId();
            for (Vertex vertex : group.getVertices()) {
                vertexIdMapping.put(vertex.getId(), fusedVertexId);
            }
        }

        // 遍历原始边，构建新边
        Set<String> processedEdges = new HashSet<>();

        // Example: S→F, F→C, C→T with F and C fused into g give S→g, g→g and g→T; the internal g→g
        // is dropped and the other two are kept.
        for (Edge edge : original.getEdges()) {
            String fromId = edge.getFromId();
            String toId = edge.getToId();

            // 应用映射
            String newFromId = vertexIdMapping.getOrDefault(fromId, fromId);
            String newToId = vertexIdMapping.getOrDefault(toId, toId);

            // 避免自环（融合内部的边）
            if (newFromId.equals(newToId)) {
                continue;
            }

            // 避免重复边
            String edgeKey = newFromId + "->" + newToId;
            // Also collapses parallel edges, including ones already parallel in the input; the
            // first occurrence fixes their place in the result.
            if (processedEdges.contains(edgeKey)) {
                continue;
            }
            processedEdges.add(edgeKey);

            // 创建新边
            Edge newEdge = new Edge(newFromId, newToId);
            newEdges.add(newEdge);
        }

        return newEdges;
    }

    /**
     * 更新输出算子 ID
     */
    private void updateOutputVertexId(GraphRuntimeModel optimized, String originalOutputId,
            Map<String, FusionGroup> vertexToFusionGroup) {

        // 如果输出算子被融合，需要更新为融合后的算子 ID
        FusionGroup group = vertexToFusionGroup.get(originalOutputId);
        // A null group means the output vertex was not fused, so the id copied earlier stands.
        if (group != null) {
            optimized.setOutputVertexId(group.getId());
        }
    }

    /**
     * 融合结果
     */
    public static class FusionResult {
        private final GraphRuntimeModel optimizedModel;
        private final List<FusionGroup> fusionGroups;
        private final boolean fusionApplied;
        private final int fusedOperatorCount;

        public FusionResult(GraphRuntimeModel optimizedModel, List<FusionGroup> fusionGroups, boolean fusionApplied,
                int fusedOperatorCount) {
            this.optimizedModel = optimizedModel;
            // The list is stored as passed, so getFusionGroups returns the same list analyze
            // built; noFusion instead uses an immutable empty list.
            this.fusionGroups = fusionGroups;
            this.fusionApplied = fusionApplied;
            this.fusedOperatorCount = fusedOperatorCount;
        }

        public static FusionResult noFusion(GraphRuntimeModel original) {
            return new FusionResult(original, Collections.emptyList(), false, 0);
        }

        public GraphRuntimeModel getOptimizedModel() {
            return optimizedModel;
        }

        public List<FusionGroup> getFusionGroups() {
            return fusionGroups;
        }

        public boolean isFusionApplied() {
            return fusionApplied;
        }

        public int getFusedOperatorCount() {
            return fusedOperatorCount;
        }
    }
}
