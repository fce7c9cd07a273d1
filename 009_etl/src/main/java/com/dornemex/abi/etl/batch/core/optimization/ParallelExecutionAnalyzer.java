/*
 * Orders the vertices of a runtime graph into execution levels by repeatedly taking every vertex
 * whose incoming edges all come from vertices already placed, a level-by-level form of Kahn's
 * topological sort. analyze drives that loop through calculateInDegrees, findZeroInDegreeVertices
 * and updateDependentInDegrees, which share one in-degree map. findParallelGroups,
 * getParallelCandidates and getMaxParallelism each rerun analyze on the model they are given, and
 * reachability is answered separately by a breadth-first search built on getDirectSuccessors.
 */
package com.dornemex.abi.etl.batch.core.optimization;

import com.dornemex.abi.etl.batch.runtime.Edge;
import com.dornemex.abi.etl.batch.runtime.GraphRuntimeModel;
import com.dornemex.abi.etl.batch.runtime.Vertex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class ParallelExecutionAnalyzer {
    
    /**
     * One step of the ordering: vertices placed together because none depends on a vertex still
     * pending, numbered from 0 upward.
     */
    public static class ExecutionLevel {
        private int level;
        private List<Vertex> vertices;
        private List<String> prerequisiteLevelIds;
        
        public ExecutionLevel(int level) {
            this.level = level;
            this.vertices = new ArrayList<>();
            this.prerequisiteLevelIds = new ArrayList<>();
        }
        
        public int getLevel() {
            return level;
        }
        
        public List<Vertex> getVertices() {
            return vertices;
        }
        
        public List<String> getPrerequisiteLevelIds() {
            return prerequisiteLevelIds;
        }
        
        /**
         * findParallelGroups, getMaxParallelism and ParallelExecutor.executeByLevels use this to
         * decide which levels to treat as parallel.
         */
        public boolean isIndependent() {
            return prerequisiteLevelIds.isEmpty();
        }
    }
    
    /**
     * For edges A->C, B->C and C->D this gives level 0 {A, B}, level 1 {C} and level 2 {D}. A
     * vertex whose count never reaches zero, such as one on a cycle or downstream of one, appears
     * in no level, yet the loop still ends because a round that finds no zero-count vertex breaks
     * out.
     */
    public List<ExecutionLevel> analyze(GraphRuntimeModel model) {
        List<ExecutionLevel> levels = new ArrayList<>();
        
        if (model == null || model.getVertexes() == null || model.getEdges() == null) {
            return levels;
        }
        
        Map<String, Vertex> vertexMap = buildVertexMap(model);
        Map<String, Integer> inDegree = calculateInDegrees(model);
        
        while (true) {
            List<Vertex> currentLevelVertices = findZeroInDegreeVertices(vertexMap, inDegree);
            
            if (currentLevelVertices.isEmpty()) {
                break;
            }
            
            ExecutionLevel level = new ExecutionLevel(levels.size());
            
            for (Vertex vertex : currentLevelVertices) {
                level.getVertices().add(vertex);
                // The -1 marker stops placed vertices from being found as zero-count again, and
                // decrements skip them because they only lower positive counts.
                inDegree.put(vertex.getId(), -1);
            }
            
            // Counts drop only after the whole level is collected, so a freed successor waits for
            // the next round and lands one level deeper than its predecessor.
            for (Vertex vertex : currentLevelVertices) {
                updateDependentInDegrees(vertex, inDegree, model);
            }
            
            if (!level.getVertices().isEmpty()) {
                levels.add(level);
            }
        }
        
        return levels;
    }
    
    public List<Set<String>> findParallelGroups(GraphRuntimeModel model) {
        List<ExecutionLevel> levels = analyze(model);
        List<Set<String>> parallelGroups = new ArrayList<>();
        
        for (ExecutionLevel level : levels) {
            if (level.isIndependent()) {
                Set<String> group = new HashSet<>();
                for (Vertex vertex : level.getVertices()) {
                    group.add(vertex.getId());
                }
                if (!group.isEmpty()) {
                    parallelGroups.add(group);
                }
            }
        }
        
        return parallelGroups;
    }
    
    /**
     * Scans every edge on each call; an edge listed twice yields its successor twice, and a target
     * that findVertex does not return is skipped.
     */
    public List<Vertex> getDirectSuccessors(Vertex vertex, GraphRuntimeModel model) {
        List<Vertex> successors = new ArrayList<>();
        
        if (model.getEdges() == null || vertex == null) {
            return successors;
        }
        
        for (Edge edge : model.getEdges()) {
            if (edge.getFromId().equals(vertex.getId())) {
                Vertex successor = model.findVertex(edge.getToId());
                if (successor != null) {
                    successors.add(successor);
                }
            }
        }
        
        return successors;
    }
    
    public List<Vertex> getDirectPredecessors(Vertex vertex, GraphRuntimeModel model) {
        List<Vertex> predecessors = new ArrayList<>();
        
        if (model.getEdges() == null || vertex == null) {
            return predecessors;
        }
        
        for (Edge edge : model.getEdges()) {
            if (edge.getToId().equals(vertex.getId())) {
                Vertex predecessor = model.findVertex(edge.getFromId());
                if (predecessor != null) {
                    predecessors.add(predecessor);
                }
            }
        }
        
        return predecessors;
    }
    
    public boolean canExecuteInParallel(Vertex v1, Vertex v2, GraphRuntimeModel model) {
        if (v1 == null || v2 == null) {
            return false;
        }
        
        if (v1.getId().equals(v2.getId())) {
            return false;
        }
        
        // Distinct vertices count as parallel only when neither can reach the other along directed
        // edges, which may take two full searches.
        return !hasPath(v1.getId(), v2.getId(), model) && !hasPath(v2.getId(), v1.getId(), model);
    }
    
    /**
     * Only the vertex and its immediate neighbours are excluded, so a vertex two edges upstream is
     * still returned, while vertices left out of every level never are.
     */
    public List<Vertex> getParallelCandidates(Vertex vertex, GraphRuntimeModel model) {
        List<Vertex> candidates = new ArrayList<>();
        
        List<Vertex> predecessors = getDirectPredecessors(vertex, model);
        List<Vertex> successors = getDirectSuccessors(vertex, model);
        
        Set<String> relatedVertices = new HashSet<>();
        relatedVertices.add(vertex.getId());
        for (Vertex pred : predecessors) {
            relatedVertices.add(pred.getId());
        }
        for (Vertex succ : successors) {
            relatedVertices.add(succ.getId());
        }
        
        List<ExecutionLevel> levels = analyze(model);
        for (ExecutionLevel level : levels) {
            for (Vertex v : level.getVertices()) {
                if (!relatedVertices.contains(v.getId())) {
                    candidates.add(v);
                }
            }
        }
        
        return candidates;
    }
    
    /**
     * The visited set queues each vertex at most once, so cycles cannot loop forever; the target
     * is tested when discovered, not when dequeued.
     */
    private boolean hasPath(String sourceId, String targetId, GraphRuntimeModel model) {
        if (sourceId.equals(targetId)) {
            return true;
        }
        
        Set<String> visited = new HashSet<>();
        Queue<String> queue = new LinkedList<>();
        queue.offer(sourceId);
        visited.add(sourceId);
        
        while (!queue.isEmpty()) {
            String currentId = queue.poll();
            Vertex current = model.findVertex(currentId);
            
            if (current == null) {
                continue;
            }
            
            List<Vertex> successors = getDirectSuccessors(current, model);
            for (Vertex succ : successors) {
                if (!visited.contains(succ.getId())) {
                    if (succ.getId().equals(targetId)) {
                        return true;
                    }
                    visited.add(succ.getId());
                    queue.offer(succ.getId());
                }
            }
        }
        
        return false;
    }
    
    private Map<String, Vertex> buildVertexMap(GraphRuntimeModel model) {
        Map<String, Vertex> vertexMap = new HashMap<>();
        for (Vertex vertex : model.getVertexes()) {
            vertexMap.put(vertex.getId(), vertex);
        }
        return vertexMap;
    }
    
    /**
     * Duplicate edges count twice, and edges whose target is not a vertex are ignored.
     */
    private Map<String, Integer> calculateInDegrees(GraphRuntimeModel model) {
        Map<String, Integer> inDegree = new HashMap<>();
        
        for (Vertex vertex : model.getVertexes()) {
            inDegree.put(vertex.getId(), 0);
        }
        
        for (Edge edge : model.getEdges()) {
            if (inDegree.containsKey(edge.getToId())) {
                inDegree.put(edge.getToId(), inDegree.get(edge.getToId()) + 1);
            }
        }
        
        return inDegree;
    }
    
    /**
     * HashMap iteration order decides the order of vertices within a level, so it is not fixed.
     */
    private List<Vertex> findZeroInDegreeVertices(Map<String, Vertex> vertexMap, Map<String, Integer> inDegree) {
        List<Vertex> zeroDegree = new ArrayList<>();
        
        for (Map.Entry<String, Integer> entry : inDegree.entrySet()) {
            if (entry.getValue() == 0) {
                Vertex vertex = vertexMap.get(entry.getKey());
                if (vertex != null) {
                    zeroDegree.add(vertex);
                }
            }
        }
        
        return zeroDegree;
    }
    
    private void updateDependentInDegrees(Vertex vertex, Map<String, Integer> inDegree, GraphRuntimeModel model) {
        List<Vertex> successors = getDirectSuccessors(vertex, model);
        for (Vertex succ : successors) {
            // Since getDirectSuccessors returns one entry per edge, a duplicate edge is subtracted
            // as often as it was counted.
            if (inDegree.containsKey(succ.getId()) && inDegree.get(succ.getId()) > 0) {
                inDegree.put(succ.getId(), inDegree.get(succ.getId()) - 1);
            }
        }
    }
    
    /**
     * For independent levels of sizes 2, 1 and 1 this returns 2; no levels give 0.
     */
    public int getMaxParallelism(GraphRuntimeModel model) {
        List<ExecutionLevel> levels = analyze(model);
        int maxParallelism = 0;
        
        for (ExecutionLevel level : levels) {
            if (level.isIndependent()) {
                maxParallelism = Math.max(maxParallelism, level.getVertices().size());
            }
        }
        
        return maxParallelism;
    }
}
