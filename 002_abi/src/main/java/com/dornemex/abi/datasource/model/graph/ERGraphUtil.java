/*
 * Turns an entity selection into the relations to use. The map's keys act as vertex names in the
 * ER graph, and the edges of the minimal connecting subgraph are copied into an insertion-ordered
 * set that drops duplicates.
 */
package com.dornemex.abi.datasource.model.graph;

import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DSMetaRelation;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ERGraphUtil {

    private ERGraphUtil() {
    }

    /**
     * 选中实体间的关系：连通选中实体的最小子图中的全部关系（含经过未选中实体的关系）
     */
    public static Set<DSMetaRelation> getSelectedEntitiesRelation(ERGraph graph,
            Map<String, DSMetaEntity> selectedEntitiesMap) {
        DirectedGraph<String, DSMetaRelation> subGraph = graph.getGraph()
                .getSelectedVertexMinConnectedSubGrapgh(selectedEntitiesMap.keySet());
        return new LinkedHashSet<>(subGraph.getEdges());
    }
}
