/*
 * Finds source vertices whose next vertex is a filter, so that filter's conditions could be
 * applied at the source, and can merge several filter configs into one conjunction. analyze,
 * getPushableSourceIds and isDirectlyFiltered all rely on model.findNext for the single following
 * vertex, while mergeFilterConfigs works on configs alone. Nothing is stored between calls.
 */
package com.dornemex.abi.etl.batch.core.optimization;

import com.dornemex.abi.etl.batch.config.AndNode;
import com.dornemex.abi.etl.batch.config.FilterConfig;
import com.dornemex.abi.etl.batch.config.FilterNode;
import com.dornemex.abi.etl.batch.runtime.GraphRuntimeModel;
import com.dornemex.abi.etl.batch.runtime.Vertex;
import com.dornemex.abi.etl.batch.runtime.VertexType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PredicatePushDownAnalyzer {
    
    /**
     * Maps each source id to a one-element list holding its next filter's config; sources without
     * a filter next, or whose filter config is null or empty, get no entry, and a null model or
     * list gives an empty map.
     */
    public Map<String, List<FilterConfig>> analyze(GraphRuntimeModel model) {
        Map<String, List<FilterConfig>> pushDownPredicates = new HashMap<>();
        
        if (model == null || model.getVertexes() == null || model.getEdges() == null) {
            return pushDownPredicates;
        }
        
        Map<String, Vertex> vertexMap = buildVertexMap(model);
        
        for (Vertex vertex : model.getVertexes()) {
            if (vertex.getType() == VertexType.SOURCE) {
                List<FilterConfig> predicates = analyzeSourceVertex(vertex, vertexMap, model);
                if (!predicates.isEmpty()) {
                    pushDownPredicates.put(vertex.getId(), predicates);
                }
            }
        }
        
        return pushDownPredicates;
    }
    
    private List<FilterConfig> analyzeSourceVertex(Vertex sourceVertex, 
                                                    Map<String, Vertex> vertexMap, 
                                                    GraphRuntimeModel model) {
        List<FilterConfig> predicates = new ArrayList<>();
        
        Vertex next = model.findNext(sourceVertex);
        
        if (next != null && next.getType() == VertexType.FILTER) {
            // The config is cast directly, so a filter vertex must carry a FilterConfig.
            FilterConfig filterConfig = (FilterConfig) next.getConfig();
            if (filterConfig != null && !filterConfig.isEmpty()) {
                predicates.add(filterConfig);
            }
        }
        
        return predicates;
    }
    
    private Map<String, Vertex> buildVertexMap(GraphRuntimeModel model) {
        Map<String, Vertex> vertexMap = new HashMap<>();
        for (Vertex vertex : model.getVertexes()) {
            vertexMap.put(vertex.getId(), vertex);
        }
        return vertexMap;
    }
    
    /**
     * Same test as analyze but without reading the filter's config, so a source followed by a
     * filter with an empty config is listed here yet has no entry in analyze.
     */
    public List<String> getPushableSourceIds(GraphRuntimeModel model) {
        List<String> sourceIds = new ArrayList<>();
        
        if (model == null || model.getVertexes() == null) {
            return sourceIds;
        }
        
        for (Vertex vertex : model.getVertexes()) {
            if (vertex.getType() == VertexType.SOURCE) {
                Vertex next = model.findNext(vertex);
                if (next != null && next.getType() == VertexType.FILTER) {
                    sourceIds.add(vertex.getId());
                }
            }
        }
        
        return sourceIds;
    }
    
    public boolean isDirectlyFiltered(Vertex sourceVertex, GraphRuntimeModel model) {
        if (sourceVertex == null || sourceVertex.getType() != VertexType.SOURCE) {
            return false;
        }
        
        Vertex next = model.findNext(sourceVertex);
        return next != null && next.getType() == VertexType.FILTER;
    }
    
    /**
     * Returns null for a null or empty list and a lone config unchanged. Otherwise it keeps the
     * roots of non-null, non-empty configs: none gives a config with a null root, one is wrapped
     * alone, and more are joined under an AndNode, so [f1, empty, f2] becomes AND(root of f1, root
     * of f2).
     */
    public FilterConfig mergeFilterConfigs(List<FilterConfig> configs) {
        if (configs == null || configs.isEmpty()) {
            return null;
        }
        
        if (configs.size() == 1) {
            return configs.get(0);
        }
        
        List<FilterNode> roots = new ArrayList<>();
        
        for (FilterConfig config : configs) {
            if (config != null && !config.isEmpty()) {
                roots.add(config.getRoot());
            }
        }
        
        if (roots.isEmpty()) {
            return FilterConfig.of(null);
        }
        
        if (roots.size() == 1) {
            return FilterConfig.of(roots.get(0));
        }
        
        return FilterConfig.of(new AndNode(roots));
    }
}
