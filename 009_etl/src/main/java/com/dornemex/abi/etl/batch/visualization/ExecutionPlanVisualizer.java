package com.dornemex.abi.etl.batch.visualization;

import com.dornemex.abi.etl.batch.runtime.Edge;
import com.dornemex.abi.etl.batch.runtime.GraphRuntimeModel;
import com.dornemex.abi.etl.batch.runtime.Vertex;
import com.dornemex.abi.etl.batch.runtime.VertexType;

import java.util.Map;

/**
 * 执行计划可视化器
 */
public class ExecutionPlanVisualizer {
    
    /**
     * 生成DOT格式的执行计划图
     * 可以使用Graphviz渲染
     * 
     * @param model 图模型
     * @return DOT格式字符串
     */
    public String toDotFormat(GraphRuntimeModel model) {
        StringBuilder dot = new StringBuilder();
        dot.append("digraph ETLPipeline {\n");
        dot.append("  rankdir=LR;\n");
        // Rounded boxes are the default for every node; each vertex line below adds its own style
        // and colour.
        dot.append("  node [shape=box, style=rounded];\n\n");
        
        // 添加顶点
        for (Vertex vertex : model.getVertexes()) {
            String color = getVertexColor(vertex.getType());
            // style=filled is what makes Graphviz paint fillcolor; the vertex id is the node
            // identifier and the name is the visible label.
            dot.append(String.format("  %s [label=\"%s\", fillcolor=%s, style=filled];\n",
                vertex.getId(), vertex.getName(), color));
        }
        
        // All nodes are written before any edge, and each edge refers to nodes by id.
        dot.append("\n");
        
        // 添加边
        for (Edge edge : model.getEdges()) {
            dot.append(String.format("  %s -> %s;\n", edge.getFromId(), edge.getToId()));
        }
        
        dot.append("}\n");
        return dot.toString();
    }
    
    /**
     * 生成Mermaid格式的执行计划图
     * 可以嵌入Markdown文档
     * 
     * @param model 图模型
     * @return Mermaid格式字符串
     */
    public String toMermaidFormat(GraphRuntimeModel model) {
        StringBuilder mermaid = new StringBuilder();
        mermaid.append("graph LR\n");
        
        // 添加边（包含顶点信息）
        for (Edge edge : model.getEdges()) {
            // Each edge does two linear scans over the vertices, so the cost grows with edges
            // times vertices.
            Vertex from = findVertex(model, edge.getFromId());
            Vertex to = findVertex(model, edge.getToId());
            
            // An edge whose endpoint id matches no vertex is left out of the diagram without
            // error.
            if (from != null && to != null) {
                mermaid.append(String.format("    %s[%s] --> %s[%s]\n",
                    from.getId(), from.getName(), to.getId(), to.getName()));
            }
        }
        
        return mermaid.toString();
    }
    
    /**
     * 生成执行报告
     * 
     * @param model 图模型
     * @param executionTimes 每个顶点的执行时间(毫秒)
     * @return 执行报告
     */
    public String generateExecutionReport(GraphRuntimeModel model, 
                                         Map<String, Long> executionTimes) {
        StringBuilder report = new StringBuilder();
        report.append("=== ETL Execution Report ===\n\n");
        
        report.append(String.format("Total Vertices: %d\n", model.getVertexes().size()));
        report.append(String.format("Total Edges: %d\n\n", model.getEdges().size()));
        
        report.append("Vertex Execution Times:\n");
        long totalTime = 0;
        // The total is the sum of the map's entries, not of the model's vertices. For example,
        // {a=120, b=80} prints both lines and a total of 200 ms.
        for (Map.Entry<String, Long> entry : executionTimes.entrySet()) {
            report.append(String.format("  %s: %d ms\n", entry.getKey(), entry.getValue()));
            totalTime += entry.getValue();
        }
        
        report.append(String.format("\nTotal Execution Time: %d ms\n", totalTime));
        
        return report.toString();
    }
    
    /**
     * 根据顶点类型获取颜色
     */
    private String getVertexColor(VertexType type) {
        // Any type not listed falls to white.
        switch (type) {
            case SOURCE:
                return "lightblue";
            case FILTER:
                return "lightgreen";
            case CALCULATED_FIELD:
                return "lightyellow";
            case LOOKUP:
                return "lightpink";
            case SORT:
                return "lightcoral";
            case UNION:
                return "lightgray";
            case OUTPUT:
                return "lightcyan";
            default:
                return "white";
        }
    }
    
    /**
     * 查找顶点
     */
    private Vertex findVertex(GraphRuntimeModel model, String id) {
        // Returns the first vertex with an equal id, or null when there is none.
        for (Vertex vertex : model.getVertexes()) {
            if (vertex.getId().equals(id)) {
                return vertex;
            }
        }
        return null;
    }
}
