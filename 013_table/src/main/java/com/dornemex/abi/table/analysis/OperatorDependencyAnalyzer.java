/*
 * Orders lookup and calculated-field operators so that each one runs after the operators producing
 * the fields it needs, then groups them for execution. analyze first maps each node id to the ids
 * it depends on. It then sorts the nodes with Kahn's algorithm, favoring input order. Finally it
 * splits the sorted list into single-lookup groups and runs of calc nodes with no direct
 * dependency among them. Node ids key every map, so each id should be unique. A dependency cycle
 * ends the run with an IllegalStateException.
 */
package com.dornemex.abi.table.analysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 算子依赖分析器
 * 根据算子之间的字段依赖关系，将查找替换和计算字段进行自动交替排序和分组。
 *
 * 算法：
 * 1. 构建依赖图：每个算子 → 产出其所需字段的上游算子
 * 2. 拓扑排序（Kahn算法），可同时选择时优先取原始顺序靠前的算子
 * 3. 将排序后的算子合并为连续的同类型组：
 *    - 连续的Calc算子（无依赖关系）合并为一个Calc组
 *    - 遇到Lookup算子时，作为独立组，与前后Calc组分离
 */
public class OperatorDependencyAnalyzer {

    /**
     * 算子节点类型
     */
    public enum OperatorNodeType {
        LOOKUP,
        CALC_FIELD
    }

    /**
     * 算子节点 —— 所有算子的统一抽象
     */
    public static class OperatorNode {
        private final String id;
        private final OperatorNodeType type;
        private final Set<String> producedFields;
        private final Set<String> requiredFields;
        /**
         * Opaque payload carried through sorting and grouping untouched; nothing in this class
         * reads it.
         */
        private final Object config;

        public OperatorNode(String id, OperatorNodeType type,
                            Set<String> producedFields, Set<String> requiredFields,
                            Object config) {
            this.id = id;
            this.type = type;
            // Null sets become empty sets, so the getters never return null for nodes built here.
            this.producedFields = producedFields != null ? producedFields : Collections.<String>emptySet();
            this.requiredFields = requiredFields != null ? requiredFields : Collections.<String>emptySet();
            this.config = config;
        }

        public String getId() { return id; }
        public OperatorNodeType getType() { return type; }
        public Set<String> getProducedFields() { return producedFields; }
        public Set<String> getRequiredFields() { return requiredFields; }
        public Object getConfig() { return config; }
    }

    /**
     * 算子组 —— 同类型算子的连续集合
     */
    public static class OperatorGroup {
        private final OperatorNodeType type;
        private final List<OperatorNode> nodes;

        public OperatorGroup(OperatorNodeType type, List<OperatorNode> nodes) {
            this.type = type;
            this.nodes = nodes != null ? nodes : new ArrayList<OperatorNode>();
        }

        public OperatorNodeType getType() { return type; }
        public List<OperatorNode> getNodes() { return nodes; }
    }

    /**
     * 分析结果
     */
    public static class AnalysisResult {
        private final List<OperatorGroup> orderedGroups;

        public AnalysisResult(List<OperatorGroup> orderedGroups) {
            this.orderedGroups = orderedGroups != null ? orderedGroups : new ArrayList<OperatorGroup>();
        }

        public List<OperatorGroup> getOrderedGroups() { return orderedGroups; }
    }

    /**
     * 分析算子依赖关系并返回有序分组结果
     *
     * @param nodes        所有算子列表（保持原始顺序）
     * @param sourceFields 源表原始字段集合
     * @return 有序的算子组列表
     * @throws IllegalStateException 如果存在循环依赖
     */
    public AnalysisResult analyze(List<OperatorNode> nodes, Set<String> sourceFields) {
        // Empty or null input gives an empty group list rather than an error.
        if (nodes == null || nodes.isEmpty()) {
            return new AnalysisResult(new ArrayList<OperatorGroup>());
        }

        // 防御 null sourceFields
        Set<String> safeSourceFields = sourceFields != null ? sourceFields : Collections.<String>emptySet();

        // 1. 构建依赖图
        Map<String, Set<String>> dependencyGraph = buildDependencyGraph(nodes, safeSourceFields);

        // 2. 拓扑排序
        List<OperatorNode> sortedNodes = topologicalSort(nodes, dependencyGraph);

        // 3. 分组（相邻同类型合并）
        List<OperatorGroup> groups = mergeAdjacentCalcFields(sortedNodes, dependencyGraph);

        // Example: A (calc, produces x), B (lookup, needs x, produces y), C (calc, needs y) and D
        // (calc, needs nothing) sort to A, B, C, D and group as [A], [B], [C, D].
        return new AnalysisResult(groups);
    }

    /**
     * 构建依赖图
     *
     * @return Map: nodeId → 它依赖的上游nodeId集合
     */
    private Map<String, Set<String>> buildDependencyGraph(List<OperatorNode> nodes, Set<String> sourceFields) {
        // 字段 → 产出该字段的节点ID
        Map<String, String> fieldProducerIndex = new HashMap<String, String>();
        for (OperatorNode node : nodes) {
            if (node.getProducedFields() == null) {
                continue;
            }
            for (String produced : node.getProducedFields()) {
                if (produced != null) {
                    // When several nodes produce the same field, the last one in list order is
                    // recorded as its producer.
                    fieldProducerIndex.put(produced, node.getId());
                }
            }
        }

        // 构建邻接表：nodeId → 依赖的 nodeId 集合
        Map<String, Set<String>> graph = new LinkedHashMap<String, Set<String>>();
        for (OperatorNode node : nodes) {
            // Every node gets an entry even without dependencies, so later code can call get on
            // any id; LinkedHashMap keeps input order.
            graph.put(node.getId(), new HashSet<String>());
        }

        for (OperatorNode node : nodes) {
            if (node.getRequiredFields() == null) {
                continue;
            }
            for (String required : node.getRequiredFields()) {
                // Source fields never create an edge, even when some node also produces them.
                if (required == null || sourceFields.contains(required)) {
                    continue;
                }
                String producerId = fieldProducerIndex.get(required);
                // Fields that no node produces are ignored, and a node needing its own output is
                // not made to depend on itself, so that case is not treated as a cycle.
                if (producerId == null || producerId.equals(node.getId())) {
                    continue;
                }
                // Set storage means two required fields from the same producer count as one edge.
                graph.get(node.getId()).add(producerId);
            }
        }

        return graph;
    }

    /**
     * 拓扑排序（Kahn算法）
     * 使用输入顺序索引作为优先级，确保可同时处理的算子保持原始顺序。
     */
    private List<OperatorNode> topologicalSort(List<OperatorNode> nodes,
                                               Map<String, Set<String>> dependencyGraph) {
        // 记录输入顺序
        Map<String, Integer> inputOrder = new HashMap<String, Integer>();
        Map<String, OperatorNode> nodeMap = new LinkedHashMap<String, OperatorNode>();
        for (int i = 0; i < nodes.size(); i++) {
            OperatorNode n = nodes.get(i);
            inputOrder.put(n.getId(), i);
            nodeMap.put(n.getId(), n);
        }

        // 计算入度（该节点依赖的未处理上游数量）
        Map<String, Integer> inDegree = new HashMap<String, Integer>();
        for (OperatorNode n : nodes) {
            // In-degree here is the number of distinct upstream nodes this node still waits on.
            inDegree.put(n.getId(),
                dependencyGraph.get(n.getId()) == null ? 0 : dependencyGraph.get(n.getId()).size());
        }

        // 反向边：上游 → 下游
        Map<String, Set<String>> reverseEdges = new HashMap<String, Set<String>>();
        for (OperatorNode n : nodes) {
            reverseEdges.put(n.getId(), new HashSet<String>());
        }
        for (Map.Entry<String, Set<String>> entry : dependencyGraph.entrySet()) {
            String dependent = entry.getKey();
            for (String producer : entry.getValue()) {
                Set<String> dependents = reverseEdges.get(producer);
                if (dependents != null) {
                    dependents.add(dependent);
                }
            }
        }

        // 零入度列表，每次从中取输入顺序最小者
        List<OperatorNode> sorted = new ArrayList<OperatorNode>();
        // Holds the ids whose upstream nodes have all been emitted; the order within it does not
        // matter, because each pick scans for the lowest input index.
        List<String> zeroInDegree = new ArrayList<String>();

        for (OperatorNode n : nodes) {
            if (inDegree.get(n.getId()) == 0) {
                zeroInDegree.add(n.getId());
            }
        }

        while (!zeroInDegree.isEmpty()) {
            // 找到输入顺序最小的节点
            int bestIdx = 0;
            // A linear scan per pick makes the sort quadratic in node count, and it resolves ties
            // by original position: among ready nodes, the one listed first is picked.
            int bestOrder = inputOrder.get(zeroInDegree.get(0));
            for (int i = 1; i < zeroInDegree.size(); i++) {
                int ord = inputOrder.get(zeroInDegree.get(i));
                if (ord < bestOrder) {
                    bestOrder = ord;
                    bestIdx = i;
                }
            }

            String pickedId = zeroInDegree.remove(bestIdx);
            sorted.add(nodeMap.get(pickedId));

            // Emitting a producer removes one wait from each dependent, and a dependent becomes
            // ready once all of its producers are out.
            for (String dependent : reverseEdges.get(pickedId)) {
                int remaining = inDegree.get(dependent) - 1;
                inDegree.put(dependent, remaining);
                if (remaining == 0) {
                    zeroInDegree.add(dependent);
                }
            }
        }

        // Fewer sorted nodes than inputs means some nodes never reached zero in-degree, which here
        // only a cycle causes; if A needs B and B needs A, both stay at 1.
        if (sorted.size() < nodes.size()) {
            List<String> unprocessed = new ArrayList<String>();
            for (OperatorNode n : nodes) {
                // The report lists every node still waiting, which includes nodes downstream of a
                // cycle as well as those in it.
                if (inDegree.get(n.getId()) > 0) {
                    unprocessed.add(n.getId());
                }
            }
            throw new IllegalStateException("Circular dependency detected in operators: " + unprocessed);
        }

        return sorted;
    }

    /**
     * 将排序后的算子分组
     *
     * 规则：
     * - 遇到 Lookup 算子，开启一个独立的 Lookup 组
     * - 遇到 Calc 算子，检查与前一个 Calc 组的依赖关系：
     *   - 若 Calc 算子不与当前累积的 Calc 组有依赖关系 → 合并到同一组
     *   - 若有依赖关系 → 结束当前 Calc 组，开启新的 Calc 组
     */
    private List<OperatorGroup> mergeAdjacentCalcFields(List<OperatorNode> sortedNodes,
                                                       Map<String, Set<String>> dependencyGraph) {
        List<OperatorGroup> groups = new ArrayList<OperatorGroup>();
        List<OperatorNode> calcAccumulator = new ArrayList<OperatorNode>();
        // These ids mirror calcAccumulator for quick membership checks and are cleared together
        // with it.
        Set<String> calcAccumulatorIds = new HashSet<String>();

        for (OperatorNode node : sortedNodes) {
            // A lookup closes the open calc group first, so a calc group never spans a lookup.
            if (node.getType() == OperatorNodeType.LOOKUP) {
                // 结束当前的 Calc 累积组
                if (!calcAccumulator.isEmpty()) {
                    // The accumulator is copied because it is cleared and reused right after.
                    groups.add(new OperatorGroup(OperatorNodeType.CALC_FIELD, new ArrayList<OperatorNode>(calcAccumulator)));
                    calcAccumulator.clear();
                    calcAccumulatorIds.clear();
                }
                // Lookup 作为独立组
                List<OperatorNode> lookupList = new ArrayList<OperatorNode>();
                lookupList.add(node);
                groups.add(new OperatorGroup(OperatorNodeType.LOOKUP, lookupList));
            } else {
                // Calc 算子：检查与当前累积组的依赖
                Set<String> deps = dependencyGraph.get(node.getId());
                boolean conflictsWithAccumulator = false;
                // Only direct dependencies are checked. A calc node that depends on a node in the
                // open group must start a new group, so that it runs after that group. For
                // example, C1 producing x and C2 needing x give the groups [C1] and [C2].
                if (deps != null && !deps.isEmpty()) {
                    for (String d : deps) {
                        if (calcAccumulatorIds.contains(d)) {
                            conflictsWithAccumulator = true;
                            break;
                        }
                    }
                }

                // A conflict implies the accumulator is non-empty, so no empty group is added
                // here.
                if (conflictsWithAccumulator) {
                    // 结束当前累积组，开始新组
                    groups.add(new OperatorGroup(OperatorNodeType.CALC_FIELD, new ArrayList<OperatorNode>(calcAccumulator)));
                    calcAccumulator.clear();
                    calcAccumulatorIds.clear();
                }
                calcAccumulator.add(node);
                calcAccumulatorIds.add(node.getId());
            }
        }

        // 结束剩余的 Calc 累积组
        if (!calcAccumulator.isEmpty()) {
            // A trailing run of calc nodes is only added here, after the loop ends.
            groups.add(new OperatorGroup(OperatorNodeType.CALC_FIELD, new ArrayList<OperatorNode>(calcAccumulator)));
        }

        return groups;
    }
}
