/*
 * Adds lazily built lookup maps over the inherited edge and vertex lists, so successor,
 * predecessor, degree and id queries avoid scanning every edge. Each query first calls
 * buildCaches. It does nothing while cacheValid is set, and otherwise rebuilds every map from the
 * current lists in one pass. The setters clear that flag. Lists changed in place, for example
 * through getEdges().add or the inherited append methods, are picked up only after
 * invalidateCache(). A topological order is computed on demand and kept until the next
 * invalidation.
 */
package com.dornemex.abi.etl.batch.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 优化的图运行时模型
 * 
 * 该类是GraphRuntimeModel的缓存版本，通过缓存邻接关系、度数和顶点映射加速图遍历和查找。
 */
public class OptimizedGraphRuntimeModel extends GraphRuntimeModel {

    /**
     * 邻接表缓存：fromId -> List<toId>
     */
    private transient Map<String, List<String>> adjacencyCache;
    
    /**
     * 反向邻接表缓存：toId -> List<fromId>
     */
    private transient Map<String, List<String>> reverseAdjacencyCache;
    
    /**
     * 顶点入度缓存：vertexId -> inDegree
     */
    private transient Map<String, Integer> inDegreeCache;
    
    /**
     * 顶点出度缓存：vertexId -> outDegree
     */
    private transient Map<String, Integer> outDegreeCache;
    
    /**
     * 顶点ID到顶点对象的映射缓存
     */
    private transient Map<String, Vertex> vertexIdCache;
    
    /**
     * 拓扑排序缓存
     */
    private transient List<Vertex> topologicalOrderCache;
    
    /**
     * 缓存是否有效
     */
    private transient boolean cacheValid = false;
    
    /**
     * 版本号，在缓存重建或失效时递增
     */
    private transient int version = 0;

    /**
     * 构造函数
     */
    public OptimizedGraphRuntimeModel() {
        super();
        // The transient cache fields have no initializers and start null, so they are created here
        // for a new model.
        initializeCaches();
    }

    /**
     * 初始化所有缓存
     */
    private void initializeCaches() {
        this.adjacencyCache = new ConcurrentHashMap<>();
        this.reverseAdjacencyCache = new ConcurrentHashMap<>();
        this.inDegreeCache = new ConcurrentHashMap<>();
        this.outDegreeCache = new ConcurrentHashMap<>();
        this.vertexIdCache = new ConcurrentHashMap<>();
        this.topologicalOrderCache = null;
        // The topological order and the valid flag are reset as well, so the next query rebuilds
        // everything.
        this.cacheValid = false;
    }

    /**
     * 构建所有缓存
     */
    private void buildCaches() {
        // Transient fields are null after Java deserialization, so the maps are recreated here
        // before they are used.
        if (adjacencyCache == null) {
            initializeCaches();
        }
        // Fast path: once the maps are built, queries reuse them until invalidateCache() or a
        // setter clears the flag.
        if (cacheValid) {
            return;
        }

        // 清空缓存
        adjacencyCache.clear();
        reverseAdjacencyCache.clear();
        inDegreeCache.clear();
        outDegreeCache.clear();
        vertexIdCache.clear();
        topologicalOrderCache = null;

        // 构建顶点ID缓存
        for (Vertex vertex : getVertexes()) {
            // A later vertex with the same id replaces an earlier one, and a null id makes
            // ConcurrentHashMap throw a NullPointerException.
            vertexIdCache.put(vertex.getId(), vertex);
        }

        // 构建邻接表和反向邻接表
        for (Edge edge : getEdges()) {
            // Edges are indexed whether or not their endpoints are listed vertices, so the degree
            // maps can hold ids with no Vertex. A duplicated edge is counted twice.
            String fromId = edge.getFromId();
            String toId = edge.getToId();
            
            // 邻接表
            adjacencyCache.computeIfAbsent(fromId, k -> new ArrayList<>()).add(toId);
            
            // 反向邻接表
            reverseAdjacencyCache.computeIfAbsent(toId, k -> new ArrayList<>()).add(fromId);
            
            // 更新出度
            outDegreeCache.merge(fromId, 1, Integer::sum);
            
            // 更新入度
            inDegreeCache.merge(toId, 1, Integer::sum);
        }

        // 为没有边的顶点初始化0度
        for (Vertex vertex : getVertexes()) {
            String id = vertex.getId();
            // putIfAbsent keeps the counts that came from edges and only fills in 0 where no edge
            // touched that side. With A->B, for example, A gets in-degree 0 and B gets out-degree
            // 0.
            inDegreeCache.putIfAbsent(id, 0);
            outDegreeCache.putIfAbsent(id, 0);
        }

        cacheValid = true;
        // version rises on both invalidation and rebuild, so a setter followed by a query moves it
        // up by two.
        version++;
    }

    /**
     * 无效化缓存
     */
    public void invalidateCache() {
        // Only marks the maps stale; the next query rebuilds them, not this call.
        cacheValid = false;
        topologicalOrderCache = null;
        version++;
    }

    /**
     * 重写setter方法，确保缓存同步
     */
    @Override
    public void setEdges(List<Edge> edges) {
        // The parent may put an empty list in place of null. Without invalidation, the cached maps
        // would still describe the old edges.
        super.setEdges(edges);
        invalidateCache();
    }

    @Override
    public void setVertexes(List<Vertex> vertexes) {
        super.setVertexes(vertexes);
        invalidateCache();
    }

    /**
     * 优化的查找下一个顶点
     * @param prev 前驱顶点
     * @return 后继顶点，如果没有则返回null
     */
    @Override
    public Vertex findNext(Vertex prev) {
        if (prev == null) {
            return null;
        }

        buildCaches();
        
        // With several outgoing edges only the first in edge-list order is returned: A->B followed
        // by A->C gives B, while findAllNext returns both.
        List<String> nextIds = adjacencyCache.get(prev.getId());
        if (nextIds == null || nextIds.isEmpty()) {
            return null;
        }

        // 返回第一个后继节点
        return vertexIdCache.get(nextIds.get(0));
    }

    /**
     * 优化的查找所有下一个顶点
     * @param prev 前驱顶点
     * @return 所有后继顶点的列表
     */
    public List<Vertex> findAllNext(Vertex prev) {
        if (prev == null) {
            return Collections.emptyList();
        }

        buildCaches();
        
        // Ids with no matching vertex are left out of the result, and a duplicated edge yields the
        // same vertex twice.
        List<String> nextIds = adjacencyCache.getOrDefault(prev.getId(), Collections.emptyList());
        List<Vertex> result = new ArrayList<>(nextIds.size());
        
        for (String id : nextIds) {
            Vertex v = vertexIdCache.get(id);
            if (v != null) {
                result.add(v);
            }
        }
        
        return result;
    }

    /**
     * 优化的查找前驱顶点
     * @param next 后继顶点
     * @return 前驱顶点列表
     */
    @Override
    public List<Vertex> findPrev(Vertex next) {
        if (next == null) {
            return Collections.emptyList();
        }

        buildCaches();
        
        // Predecessors come back in edge-list order, and ids without a listed vertex are dropped.
        List<String> prevIds = reverseAdjacencyCache.getOrDefault(next.getId(), Collections.emptyList());
        List<Vertex> result = new ArrayList<>(prevIds.size());
        
        for (String id : prevIds) {
            Vertex v = vertexIdCache.get(id);
            if (v != null) {
                result.add(v);
            }
        }
        
        return result;
    }

    /**
     * 优化的根据ID查找顶点
     * @param nodeId 顶点ID
     * @return 顶点对象，如果不存在则返回null
     */
    @Override
    public Vertex findVertex(String nodeId) {
        if (nodeId == null) {
            return null;
        }

        buildCaches();
        return vertexIdCache.get(nodeId);
    }

    /**
     * 优化的获取顶点入度
     * @param nodeId 顶点ID
     * @return 入度值
     */
    @Override
    public int getVertexInDegree(String nodeId) {
        if (nodeId == null) {
            return 0;
        }

        buildCaches();
        // An id that appears in neither list reports 0 instead of failing.
        return inDegreeCache.getOrDefault(nodeId, 0);
    }

    /**
     * 获取顶点出度
     * @param nodeId 顶点ID
     * @return 出度值
     */
    public int getVertexOutDegree(String nodeId) {
        if (nodeId == null) {
            return 0;
        }

        buildCaches();
        return outDegreeCache.getOrDefault(nodeId, 0);
    }

    /**
     * 获取缓存的拓扑排序结果
     * @return 拓扑排序后的顶点列表
     */
    public List<Vertex> getCachedTopologicalOrder() {
        buildCaches();
        
        // Null means no order has been computed since the last invalidation. If the sort throws,
        // the cache stays null and the sort is retried on the next call.
        if (topologicalOrderCache == null) {
            topologicalOrderCache = performTopologicalSort();
        }
        
        // Callers get a copy, so changing the returned list leaves the cached order intact.
        return new ArrayList<>(topologicalOrderCache);
    }

    /**
     * 执行拓扑排序
     * @return 拓扑排序结果
     */
    private List<Vertex> performTopologicalSort() {
        List<Vertex> result = new ArrayList<>(getVertexes().size());
        // The sort counts down a copy, so the cached in-degrees stay correct for later queries.
        Map<String, Integer> tempInDegree = new HashMap<>(inDegreeCache);
        Queue<String> queue = new LinkedList<>();

        // 找到所有入度为0的顶点
        for (Map.Entry<String, Integer> entry : tempInDegree.entrySet()) {
            // The starting order among in-degree-0 vertices follows HashMap iteration, not the
            // vertex list.
            if (entry.getValue() == 0) {
                queue.offer(entry.getKey());
            }
        }

        // 拓扑排序
        while (!queue.isEmpty()) {
            String currentId = queue.poll();
            Vertex current = vertexIdCache.get(currentId);
            if (current != null) {
                result.add(current);
            }

            // 更新相邻顶点的入度
            List<String> nextIds = adjacencyCache.getOrDefault(currentId, Collections.emptyList());
            for (String nextId : nextIds) {
                // Kahn's algorithm. With A->B, A->C, B->D and C->D the counts start at A0, B1, C1,
                // D2. Removing A frees B and C, removing B drops D to 1, and removing C drops it
                // to 0, giving A, B, C, D.
                int newDegree = tempInDegree.getOrDefault(nextId, 0) - 1;
                tempInDegree.put(nextId, newDegree);
                if (newDegree == 0) {
                    queue.offer(nextId);
                }
            }
        }

        // 检查是否有环
        if (result.size() != getVertexes().size()) {
            // A short result means some vertices were never freed. This happens with a cycle, and
            // also with any edge whose source id is not a listed vertex, because that edge is
            // never counted down.
            throw new RuntimeException("Graph contains cycles, cannot perform topological sort");
        }

        return result;
    }

    /**
     * 获取缓存版本号
     * @return 版本号
     */
    public int getVersion() {
        return version;
    }

    /**
     * 检查缓存是否有效
     * @return true if cache is valid
     */
    public boolean isCacheValid() {
        return cacheValid;
    }

    /**
     * 获取图的统计信息
     * @return 图的统计信息
     */
    public GraphStats getStats() {
        buildCaches();
        
        // inputVertexCount counts distinct ids with no incoming edge. totalInDegree and
        // totalOutDegree each equal the edge count, since every edge adds one to both sums.
        return new GraphStats(
            getVertexes().size(),
            getEdges().size(),
            Collections.frequency(inDegreeCache.values(), 0),
            inDegreeCache.values().stream().mapToInt(Integer::intValue).sum(),
            outDegreeCache.values().stream().mapToInt(Integer::intValue).sum()
        );
    }

    /**
     * 图统计信息类
     */
    public static class GraphStats {
        public final int vertexCount;
        public final int edgeCount;
        public final int inputVertexCount;
        public final int totalInDegree;
        public final int totalOutDegree;

        public GraphStats(int vertexCount, int edgeCount, int inputVertexCount, 
                         int totalInDegree, int totalOutDegree) {
            this.vertexCount = vertexCount;
            this.edgeCount = edgeCount;
            this.inputVertexCount = inputVertexCount;
            this.totalInDegree = totalInDegree;
            this.totalOutDegree = totalOutDegree;
        }

        @Override
        public String toString() {
            // The degree totals are left out of the text form.
            return String.format("GraphStats{vertices=%d, edges=%d, inputs=%d}", 
                    vertexCount, edgeCount, inputVertexCount);
        }
    }
}
