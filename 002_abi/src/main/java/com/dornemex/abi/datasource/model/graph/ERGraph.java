/*
 * Builds a directed graph whose vertices are entity names and whose edges run from a relation's
 * source entity to its target entity, each edge carrying its DSMetaRelation. All vertices are
 * added before any edge.
 */
package com.dornemex.abi.datasource.model.graph;

import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DSMetaRelation;

import java.util.List;

/**
 * 实体关系图：实体名做节点，关系做边
 */
public class ERGraph {

    private final DirectedGraph<String, DSMetaRelation> graph = new DirectedGraph<>();

    public ERGraph(List<DSMetaEntity> entities, List<DSMetaRelation> relations) {
        for (DSMetaEntity entity : entities) {
            graph.addVertex(entity.getName());
        }
        for (DSMetaRelation relation : relations) {
            graph.addEdge(relation.getFromEntity().getName(), relation.getToEntity().getName(), relation);
        }
    }

    public DirectedGraph<String, DSMetaRelation> getGraph() {
        return graph;
    }
}
