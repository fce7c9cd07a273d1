/*
 * Builds the graph the engine walks, once per workflow or iteration. init parses node and edge
 * configs, picks the root, keeps only nodes reachable from it, indexes edges forward and backward,
 * and detects fork points whose sibling edges form parallels. The constructor only stores these
 * maps and derives the LLM answer route helper from the node configs and reverse edges, so every
 * map must be complete before it is called. The getters return the live maps, except getNodeIds,
 * which copies the keys.
 */
package com.dornemex.abi.ai.flowengine.runtime;

import com.dornemex.abi.ai.flowengine.condition.RunCondition;
import com.dornemex.abi.ai.flowengine.exception.FlowEngineException;
import com.dornemex.abi.ai.flowengine.nodes.NodeType;
import com.dornemex.abi.ai.flowengine.runtime.entities.LLMAnswerGenerateRouteHelp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The runnable graph of a workflow's "graph" config ("nodes" and "edges"): the nodes reachable from
 * the root node, their edges, and the parallels among them. An edge with a sourceHandle other
 * than "source" runs only when the source node's result carries that handle.
 */
public class Graph {

    private final String rootNodeId;
    /**
     * Kept in breadth-first order from the root, because it is filled while iterating the
     * LinkedHashSet that reachable returns.
     */
    private final Map<String, Map<String, Object>> nodeIdConfigMapping;
    private final Map<String, List<GraphEdge>> edgeMapping;
    /**
     * Maps a target node id to its incoming edges, limited to edges whose source is reachable.
     */
    private final Map<String, List<GraphEdge>> reverseEdgeMapping;
    /**
     * Maps a parallel id to its parallel; the ids are random UUIDs.
     */
    private final Map<String, GraphParallel> parallelMapping;
    /**
     * Maps a branch node id to the parallel it belongs to. Where parallels nest, the later one
     * wins.
     */
    private final Map<String, String> nodeParallelMapping;
    private final LLMAnswerGenerateRouteHelp llmAnswerGenerateRouteHelp;

    private Graph(String rootNodeId, Map<String, Map<String, Object>> nodeIdConfigMapping,
                  Map<String, List<GraphEdge>> edgeMapping, Map<String, List<GraphEdge>> reverseEdgeMapping,
                  Map<String, GraphParallel> parallelMapping, Map<String, String> nodeParallelMapping) {
        this.rootNodeId = rootNodeId;
        this.nodeIdConfigMapping = nodeIdConfigMapping;
        this.edgeMapping = edgeMapping;
        this.reverseEdgeMapping = reverseEdgeMapping;
        this.parallelMapping = parallelMapping;
        this.nodeParallelMapping = nodeParallelMapping;
        this.llmAnswerGenerateRouteHelp = LLMAnswerGenerateRouteHelp.init(nodeIdConfigMapping, reverseEdgeMapping);
    }

    /**
     * Without a root node id the root is the start node. An iteration passes its start node id,
     * so the graph then holds only the nodes inside the iteration.
     */
    @SuppressWarnings("unchecked")
    public static Graph init(Map<String, Object> graphConfig, String rootNodeId) {
        // A config without "nodes" or "edges" is treated as an empty list, which then fails the
        // root lookup below.
        List<Map<String, Object>> nodeConfigs = (List<Map<String, Object>>) graphConfig.getOrDefault("nodes", Collections.emptyList());
        List<Map<String, Object>> edgeConfigs = (List<Map<String, Object>>) graphConfig.getOrDefault("edges", Collections.emptyList());

        Map<String, Map<String, Object>> allNodes = new LinkedHashMap<>();
        for (Map<String, Object> nodeConfig : nodeConfigs) {
            // Node configs without an id are dropped. If two configs share an id, the later one
            // replaces the earlier.
            if (nodeConfig.get("id") != null) {
                allNodes.put(nodeConfig.get("id").toString(), nodeConfig);
            }
        }

        Map<String, List<GraphEdge>> allEdges = new HashMap<>();
        Set<String> targets = new HashSet<>();
        // The targets set records every node that has an incoming edge, so the root search can
        // skip start nodes that something leads into.
        for (Map<String, Object> edgeConfig : edgeConfigs) {
            Object source = edgeConfig.get("source");
            Object target = edgeConfig.get("target");
            // Edges missing source or target are ignored without error.
            if (source == null || target == null) {
                continue;
            }
            Object sourceHandle = edgeConfig.get("sourceHandle");
            // An edge with a missing handle or the handle "source" runs unconditionally. Any other
            // handle, such as a case id "true", becomes a branch_identify condition on that value.
            RunCondition runCondition = sourceHandle != null && !"source".equals(sourceHandle)
                    ? new RunCondition("branch_identify", sourceHandle.toString(), null) : null;
            allEdges.computeIfAbsent(source.toString(), k -> new ArrayList<>())
                    .add(new GraphEdge(source.toString(), target.toString(), runCondition));
            targets.add(target.toString());
        }

        // Picks the first start-type node in config order that no edge targets. If an explicit
        // root id is passed, it is used as given.
        if (rootNodeId == null) {
            for (Map.Entry<String, Map<String, Object>> entry : allNodes.entrySet()) {
                Map<String, Object> data = (Map<String, Object>) entry.getValue().getOrDefault("data", Collections.emptyMap());
                if (NodeType.START.getValue().equals(data.get("type")) && !targets.contains(entry.getKey())) {
                    rootNodeId = entry.getKey();
                    break;
                }
            }
        }
        // Thrown both when no start node qualifies and when an explicit root id names no node.
        if (rootNodeId == null || !allNodes.containsKey(rootNodeId)) {
            throw new FlowEngineException("Root node " + rootNodeId + " not found in graph");
        }

        // Only the nodes reachable from the root belong to this graph.
        Set<String> nodeIds = reachable(rootNodeId, allEdges, null);
        Map<String, Map<String, Object>> nodeIdConfigMapping = new LinkedHashMap<>();
        Map<String, List<GraphEdge>> edgeMapping = new HashMap<>();
        Map<String, List<GraphEdge>> reverseEdgeMapping = new HashMap<>();
        // An edge pointing at an undeclared node shows up here, because reachable follows edges
        // without checking nodes. Edges hanging off unreachable nodes are never checked.
        for (String nodeId : nodeIds) {
            if (!allNodes.containsKey(nodeId)) {
                throw new FlowEngineException("Node " + nodeId + " of an edge not found in graph");
            }
            nodeIdConfigMapping.put(nodeId, allNodes.get(nodeId));
            for (GraphEdge edge : allEdges.getOrDefault(nodeId, Collections.emptyList())) {
                edgeMapping.computeIfAbsent(nodeId, k -> new ArrayList<>()).add(edge);
                // Reverse edges are indexed only from reachable sources, so nodes outside this
                // graph never appear as predecessors.
                reverseEdgeMapping.computeIfAbsent(edge.getTargetNodeId(), k -> new ArrayList<>()).add(edge);
            }
        }

        // Edges that leave a node under the same condition (or none) and are more than one form a
        // parallel. Its branch nodes, up to the node where all branches meet, are mapped to it;
        // a parallel found later inside a branch maps its own nodes anew.
        Map<String, GraphParallel> parallelMapping = new HashMap<>();
        Map<String, String> nodeParallelMapping = new HashMap<>();
        for (String nodeId : nodeIds) {
            // Groups this node's outgoing edges by condition hash, with "" for unconditional
            // edges. Two edges on handle "true" form a parallel; one on "true" and one on "false"
            // do not.
            Map<String, List<GraphEdge>> groups = new LinkedHashMap<>();
            for (GraphEdge edge : edgeMapping.getOrDefault(nodeId, Collections.emptyList())) {
                String key = edge.getRunCondition() != null ? edge.getRunCondition().hash() : "";
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(edge);
            }
            for (List<GraphEdge> group : groups.values()) {
                if (group.size() < 2) {
                    continue;
                }
                // Null when the branches never reach a common node.
                String endNodeId = meetingNode(nodeId, group, edgeMapping);
                // The id is random, so the same config yields different parallel ids on each init.
                GraphParallel parallel = new GraphParallel(UUID.randomUUID().toString(), endNodeId);
                parallelMapping.put(parallel.getId(), parallel);
                for (GraphEdge edge : group) {
                    // The meeting node is excluded, so it and the nodes after it stay outside this
                    // parallel. For A→B, A→C, B→D, C→D, only B and C are mapped.
                    for (String branchNodeId : reachable(edge.getTargetNodeId(), edgeMapping, endNodeId)) {
                        nodeParallelMapping.put(branchNodeId, parallel.getId());
                    }
                }
            }
        }
        return new Graph(rootNodeId, nodeIdConfigMapping, edgeMapping, reverseEdgeMapping, parallelMapping, nodeParallelMapping);
    }

    /**
     * Breadth-first from the start node, not entering the stop node.
     */
    private static Set<String> reachable(String startNodeId, Map<String, List<GraphEdge>> edgeMapping, String stopNodeId) {
        // Insertion order is breadth-first order, which meetingNode relies on to find the nearest
        // common node.
        Set<String> visited = new LinkedHashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        queue.add(startNodeId);
        while (!queue.isEmpty()) {
            String nodeId = queue.poll();
            // Skipping nodes already visited ends the walk on cycles. The stop node is never
            // added, so nothing past it is reached through it.
            if (nodeId.equals(stopNodeId) || !visited.add(nodeId)) {
                continue;
            }
            for (GraphEdge edge : edgeMapping.getOrDefault(nodeId, Collections.emptyList())) {
                queue.add(edge.getTargetNodeId());
            }
        }
        return visited;
    }

    /**
     * The node reachable from every branch that comes first after the fork node.
     */
    private static String meetingNode(String forkNodeId, List<GraphEdge> branches, Map<String, List<GraphEdge>> edgeMapping) {
        // Intersects the node sets reachable from each branch start; each set includes its start
        // node.
        Set<String> common = null;
        for (GraphEdge edge : branches) {
            Set<String> branchNodes = reachable(edge.getTargetNodeId(), edgeMapping, null);
            if (common == null) {
                common = new LinkedHashSet<>(branchNodes);
            } else {
                common.retainAll(branchNodes);
            }
        }
        // Walks breadth-first from the fork and returns the first common node. For A→B, A→C, B→D,
        // C→D, D→E the common set is {D, E}, and the walk A, B, C, D returns D.
        for (String nodeId : reachable(forkNodeId, edgeMapping, null)) {
            if (common != null && common.contains(nodeId)) {
                return nodeId;
            }
        }
        // Also reached when the intersection is empty, meaning the branches end separately.
        return null;
    }

    public String getRootNodeId() {
        return rootNodeId;
    }

    public Map<String, Map<String, Object>> getNodeIdConfigMapping() {
        return nodeIdConfigMapping;
    }

    /**
     * Returns a new list in breadth-first order, so changing it does not affect the graph.
     */
    public List<String> getNodeIds() {
        return new ArrayList<>(nodeIdConfigMapping.keySet());
    }

    public Map<String, List<GraphEdge>> getEdgeMapping() {
        return edgeMapping;
    }

    public Map<String, GraphParallel> getParallelMapping() {
        return parallelMapping;
    }

    public Map<String, String> getNodeParallelMapping() {
        return nodeParallelMapping;
    }

    public LLMAnswerGenerateRouteHelp getLlmAnswerGenerateRouteHelp() {
        return llmAnswerGenerateRouteHelp;
    }
}
