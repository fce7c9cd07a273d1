package com.dornemex.abi.etl.batch.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 图运行时模型
 * 
 * 该类表示图的运行时表示，包含节点、边和连接关系等信息。
 */
public class GraphRuntimeModel {
    
    /**
     * 输出顶点ID
     */
    private String outputVertexId;
    
    /**
     * 边集合
     */
    private List<Edge> edges = new ArrayList<>();
    
    /**
     * 顶点集合
     */
    private List<Vertex> vertexes = new ArrayList<>();
    
    /**
     * 获取输出顶点ID
     * @return 输出顶点ID
     */
    public String getOutputVertexId() {
        return outputVertexId;
    }
    
    /**
     * 设置输出顶点ID
     * @param outputVertexId 输出顶点ID
     */
    public void setOutputVertexId(String outputVertexId) {
        this.outputVertexId = outputVertexId;
    }
    
    /**
     * 获取边集合
     * @return 边集合
     */
    public List<Edge> getEdges() {
        // This is the live list, and the setters store the given list without copying it. Changes
        // through either reference change the graph.
        return edges;
    }
    
    /**
     * 设置边集合
     * @param edges 边集合
     */
    public void setEdges(List<Edge> edges) {
        this.edges = edges != null ? edges : new ArrayList<>();
    }
    
    /**
     * 获取顶点集合
     * @return 顶点集合
     */
    public List<Vertex> getVertexes() {
        return vertexes;
    }
    
    /**
     * 设置顶点集合
     * @param vertexes 顶点集合
     */
    public void setVertexes(List<Vertex> vertexes) {
        this.vertexes = vertexes != null ? vertexes : new ArrayList<>();
    }
    
    /**
     * 查找指定顶点的下一个顶点
     * @param prev 前一个顶点
     * @return 下一个顶点
     */
    public Vertex findNext(Vertex prev) {
        if (edges != null && prev != null) {
            for(Edge edge: edges) {
                // Only the first edge leaving prev is followed. If its target vertex is missing,
                // the result is null even when other edges leave prev.
                if(edge.getFromId().equals(prev.getId())) {
                    String toId = edge.getToId();
                    for(Vertex vertex: vertexes) {
                        if(toId.equals(vertex.getId())) {
                            return vertex;
                        }
                    }
                    break;
                }
            }
        }
        return null;
    }
    
    /**
     * 查找指定顶点的前驱顶点
     * @param next 下一个顶点
     * @return 前驱顶点列表
     */
    public List<Vertex> findPrev(Vertex next) {
        if (edges != null && next != null) {
            // One entry is added per matching edge, so duplicate edges give duplicate
            // predecessors.
            List<Vertex> prevNodes = new ArrayList<>(2);
            for(Edge edge: edges) {
                if(edge.getToId().equals(next.getId())) {
                    String fromId = edge.getFromId();
                    for(Vertex vertex: vertexes) {
                        if(fromId.equals(vertex.getId())) {
                            prevNodes.add(vertex);
                            break;
                        }
                    }
                }
            }
            return prevNodes;
        } else {
            return Collections.emptyList();
        }
    }
    
    /**
     * 查找输入顶点（入度为0的顶点）
     * @return 输入顶点列表
     */
    public List<Vertex> findInputVertex() {
        if (this.vertexes == null) {
            return Collections.<Vertex>emptyList();
        } else {
            List<Vertex> inputVertex = new ArrayList<Vertex>(5);
            for (Vertex vertex : this.vertexes) {
                // A vertex is an input when no edge points to it. For example, edges A->B and B->C
                // give [A]. Each check scans all edges, so the cost is vertices times edges.
                if (getVertexInDegree(vertex.getId()) == 0) {
                    inputVertex.add(vertex);
                }
            }
            return inputVertex;
        }
    }
    
    /**
     * 获取顶点的入度
     * @param nodeId 顶点ID
     * @return 入度
     */
    public int getVertexInDegree(String nodeId) {
        if (edges != null && nodeId != null) {
            int inDegree = 0;
            for(Edge edge: edges) {
                if(nodeId.equals(edge.getToId())) {
                    inDegree++;
                }
            }
            return inDegree;
        } else {
            return 0;
        }
    }
    
    /**
     * 查找顶点
     * @param nodeId 顶点ID
     * @return 顶点对象
     */
    public Vertex findVertex(String nodeId) {
        if (vertexes != null && nodeId != null) {
            for(Vertex vertex: vertexes) {
                // The first vertex with a matching id wins.
                if(vertex.getId().equals(nodeId)) {
                    return vertex;
                }
            }
            return null;
        } else {
            return null;
        }
    }
    
    /**
     * 裁剪图，根据结束节点获取子图
     * @param endNodeId 结束节点ID
     * @return 裁剪后的图运行时模型
     */
    public GraphRuntimeModel trim(String endNodeId) {
        // The result has no output vertex id set. A vertex reached by several paths is collected
        // only once. For example, trimming at D with A->B, A->C, B->D and C->D collects A
        // once.
        GraphRuntimeModel runtimeModel = new GraphRuntimeModel();
        List<Edge> newEdges = new ArrayList<>(10);
        List<Vertex> newVertexes = new ArrayList<>(10);
        collectUpwardVertexAndEdge(endNodeId, this.vertexes, newVertexes, this.edges, newEdges);
        runtimeModel.setEdges(newEdges);
        runtimeModel.setVertexes(newVertexes);
        return runtimeModel;
    }
    
    /**
     * 在输出顶点后追加顶点
     * @param node 要追加的顶点
     */
    public void appendVertex(Vertex node) {
        Vertex outputVertex = findVertex(this.outputVertexId);
        if(outputVertex != null && node != null) {
            // Only the first predecessor of the output vertex is used. If there is none, the node
            // becomes a new source feeding the output vertex.
            Vertex prev = this.findPrev(outputVertex).isEmpty()? null: this.findPrev(outputVertex).get(0);
            if(prev != null) {
                this.appendVertexAfter(prev, node);
            } else {
                this.vertexes.add(node);
                Edge edge = new Edge();
                edge.setFromId(node.getId());
                edge.setToId(this.outputVertexId);
                this.edges.add(edge);
            }
        }

    }
    
    /**
     * 在指定顶点后追加顶点
     * @param prevNode 前驱顶点
     * @param node 要追加的顶点
     */
    public void appendVertexAfter(Vertex prevNode, Vertex node) {
        if(prevNode != null && node != null) {
            Vertex next = this.findNext(prevNode);
            Edge edgeToRemove = null;

            // e.g. source -> A -> endNode: appending B after A removes the edge A -> endNode
            for(Edge edge: this.edges) {
                // The outgoing edge is looked up before the new prev->node edge is added, so it
                // cannot match that edge. It is removed only at the end. Like findNext, it takes
                // only the first outgoing edge of prev.
                if(edge.getFromId().equals(prevNode.getId())) {
                    edgeToRemove = edge;
                    break;
                }
            }

            if(next != null) {
                Edge nextEdge = new Edge();
                nextEdge.setFromId(node.getId());
                nextEdge.setToId(next.getId());
                this.edges.add(nextEdge);
            } else {
                // If prev had no successor, the new node becomes the output vertex.
                this.outputVertexId = node.getId();
            }

            Edge edge = new Edge();
            edge.setFromId(prevNode.getId());
            edge.setToId(node.getId());
            this.edges.add(edge);
            this.vertexes.add(node);

            if (edgeToRemove != null) {
                this.edges.remove(edgeToRemove);
            }
        }

    }
    
    /**
     * 收集向上游的顶点和边
     * @param nodeId 顶点ID
     * @param originVertex 原始顶点集合
     * @param vertexCollection 顶点收集列表
     * @param originEdges 原始边集合
     * @param edgeCollection 边收集列表
     */
    public static void collectUpwardVertexAndEdge(String nodeId, List<Vertex> originVertex, List<Vertex> vertexCollection, List<Edge> originEdges, List<Edge> edgeCollection) {
        // The graph must be acyclic. A vertex already collected is not expanded again, and
        // recursion depth grows with path length.
        if (originVertex != null) {
            for(Vertex vertex: originVertex) {
                if(nodeId.equals(vertex.getId())) {
                    if(vertexCollection.contains(vertex)) {
                        return;
                    }
                    vertexCollection.add(vertex);
                    break;
                }
            }
        }

        if(originEdges != null) {
            for(Edge edge: originEdges) {
                if(edge.getToId().equals(nodeId)) {
                    edgeCollection.add(edge);
                    collectUpwardVertexAndEdge(edge.getFromId(), originVertex, vertexCollection, originEdges, edgeCollection);
                }
            }
        }
    }
}
