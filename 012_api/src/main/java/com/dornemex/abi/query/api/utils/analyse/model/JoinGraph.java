/*
 * Keeps an undirected graph of tables linked by JoinEdges and finds the path with the fewest edges
 * between two tables. builtJoinGraph makes a graph from the valid relations and stores it for the
 * current thread, where getGraph reads it back until clear removes it. findShortestPath checks the
 * cache first, then a single shared edge, then a breadth-first search, and stores each result in
 * both directions. Adding an edge empties the cache, since a new edge can make a shorter path.
 */
package com.dornemex.abi.query.api.utils.analyse.model;

import com.dornemex.abi.datasource.meta.DSMetaRelation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Join关系图，用于管理表间的关联关系
 */
public class JoinGraph {
    /**
     * Holds one graph per thread; on pooled threads the value stays until clear is called.
     */
    private static final ThreadLocal<JoinGraph> graphThreadLocal = new ThreadLocal<>();

    /**
     * 表名到相关Join边的映射
     */
    private final Map<String, List<JoinEdge>> tableToEdges = new HashMap<>();

    /**
     * 缓存已计算的最短路径
     */
    private final Map<String, Map<String, List<JoinEdge>>> pathCache = new HashMap<>();

    /**
     * 获取当前线程的JoinGraph
     */
    public static JoinGraph getGraph() {
        return graphThreadLocal.get();
    }

    /**
     * 设置当前线程的JoinGraph
     */
    public static void setGraph(JoinGraph joinGraph) {
        graphThreadLocal.set(joinGraph);
    }

    /**
     * 清理当前线程的JoinGraph
     */
    public static void clear() {
        graphThreadLocal.remove();
    }

    /**
     * 构建Join关系图
     */
    public static void builtJoinGraph(List<DSMetaRelation> relations) {
        // With no relations, whatever graph the thread already holds is kept as it is.
        if (relations == null || relations.isEmpty()) {
            return;
        }

        JoinGraph joinGraph = new JoinGraph();
        for (DSMetaRelation relation : relations) {
            // 排除无效的relation
            if (relation.isInvalid()) {
                continue;
            }
            joinGraph.addEdge(new JoinEdge(relation));
        }

        setGraph(joinGraph);
    }

    /**
     * 添加Join边
     */
    public void addEdge(JoinEdge edge) {
        // 左表到边
        tableToEdges.computeIfAbsent(edge.getLeftTable(), k -> new ArrayList<>()).add(edge);
        // 右表到边
        tableToEdges.computeIfAbsent(edge.getRightTable(), k -> new ArrayList<>()).add(edge);
        // 清空路径缓存
        pathCache.clear();
    }

    /**
     * 获取与指定表相关的边
     */
    public List<JoinEdge> getEdgesForTable(String table) {
        // An unknown table gets a new empty list that is not stored in the map.
        return tableToEdges.getOrDefault(table, new ArrayList<>());
    }

    /**
     * 查找两个表之间的最短路径
     */
    public List<JoinEdge> findShortestPath(String fromTable, String toTable) {
        // The same table yields an empty path without touching the cache.
        if (fromTable.equals(toTable)) {
            return new ArrayList<>();
        }

        // 尝试从缓存获取路径
        List<JoinEdge> cachedPath = getCachedPath(fromTable, toTable);
        // An unreachable pair is cached as an empty list, so later calls are served from here;
        // every caller shares the cached list instance.
        if (cachedPath != null) {
            return cachedPath;
        }

        // 尝试直接查询路径
        List<JoinEdge> path = findDirectPath(fromTable, toTable);

        // 如果找不到直接路径，使用BFS
        if (path == null) {
            // Reached only when no single edge links the two tables.
            path = findPathWithBFS(fromTable, toTable);
        }

        // 缓存结果
        cachePath(fromTable, toTable, path);
        return path;
    }

    /**
     * 从缓存获取路径
     */
    private List<JoinEdge> getCachedPath(String fromTable, String toTable) {
        Map<String, List<JoinEdge>> fromCache = pathCache.get(fromTable);
        if (fromCache != null) {
            return fromCache.get(toTable);
        }
        return null;
    }

    /**
     * 缓存路径
     */
    private void cachePath(String fromTable, String toTable, List<JoinEdge> path) {
        Map<String, List<JoinEdge>> fromCache = pathCache.computeIfAbsent(fromTable, k -> new HashMap<>());
        fromCache.put(toTable, path);

        // 同时缓存反向路径
        Map<String, List<JoinEdge>> toCache = pathCache.computeIfAbsent(toTable, k -> new HashMap<>());
        // Edges are undirected, so the reverse path is the same edges in reverse order; A to C
        // over [AB, BC] is stored for C to A as [BC, AB].
        List<JoinEdge> reversePath = createReversePath(path);
        toCache.put(fromTable, reversePath);
    }

    /**
     * 创建反向路径
     */
    private List<JoinEdge> createReversePath(List<JoinEdge> path) {
        List<JoinEdge> reversePath = new ArrayList<>(path.size());
        for (int i = path.size() - 1; i >= 0; i--) {
            reversePath.add(path.get(i));
        }
        return reversePath;
    }

    /**
     * 寻找直接连接的路径
     *
     * @param fromTable 源表
     * @param toTable   目标表
     * @return 路径，找不到返回null
     */
    private List<JoinEdge> findDirectPath(String fromTable, String toTable) {
        for (JoinEdge edge : getEdgesForTable(fromTable)) {
            String neighbor = PathAnalyzer.getNextTable(fromTable, edge);
            // When several edges link the same two tables, the first one in insertion order is
            // returned.
            if (neighbor.equals(toTable)) {
                return Collections.singletonList(edge);
            }
        }
        return null;
    }

    /**
     * 使用BFS寻找最短路径
     */
    private List<JoinEdge> findPathWithBFS(String fromTable, String toTable) {
        Queue<String> queue = new LinkedList<>();
        Set<String> visited = new HashSet<>();
        Map<String, JoinEdge> parentMap = new HashMap<>();

        // 标记起点为已访问，并加入队列
        visited.add(fromTable);
        queue.offer(fromTable);

        while (!queue.isEmpty()) {
            String currentTable = queue.poll();

            for (JoinEdge edge : getEdgesForTable(currentTable)) {
                String neighbor = PathAnalyzer.getNextTable(currentTable, edge);

                if (!visited.contains(neighbor)) {
                    // A table is marked and given its parent edge when it is first reached, and
                    // BFS reaches each table first by the fewest edges, so the parent chain forms
                    // a shortest path.
                    visited.add(neighbor);
                    parentMap.put(neighbor, edge);

                    // The target is checked on discovery rather than on removal from the queue, so
                    // the search stops as soon as the target is first seen.
                    if (neighbor.equals(toTable)) {
                        return buildPath(fromTable, toTable, parentMap);
                    }
                    queue.offer(neighbor);
                }
            }
        }

        // An empty result means the two tables are not connected.
        return new ArrayList<>(); // 如果没有找到路径，返回空列表
    }

    /**
     * 根据父节点映射构建路径
     */
    private List<JoinEdge> buildPath(String fromTable, String toTable, Map<String, JoinEdge> parentMap) {
        LinkedList<JoinEdge> path = new LinkedList<>();
        String current = toTable;

        // 使用父节点映射，从目标表回溯到源表
        while (!current.equals(fromTable)) {
            // Walks back from the target: for A-B and B-C, searching from A to C, C's parent is
            // BC, which leads to B, whose parent AB leads to A, giving [AB, BC].
            JoinEdge edge = parentMap.get(current);
            if (edge == null) {
                // 如果找不到父节点，说明无法构建路径
                return null;
            }
            // addFirst keeps the edges in order starting from the source table.
            path.addFirst(edge);
            current = PathAnalyzer.getNextTable(current, edge);
        }

        return path;
    }
}
