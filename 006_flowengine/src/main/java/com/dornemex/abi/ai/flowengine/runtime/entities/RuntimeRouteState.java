/*
 * Records the node states of a run and the directed links between them. Both are keyed by
 * RouteNodeState id rather than node id, so one node can appear several times.
 */
package com.dornemex.abi.ai.flowengine.runtime.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class RuntimeRouteState {

    private final Map<String,List<String>> routes = new HashMap<>();

    private final Map<String,RouteNodeState> nodeStateMapping = new HashMap<>();

    public RuntimeRouteState() {

    }

    public RouteNodeState createNodeState(String nodeId){
        RouteNodeState state = new RouteNodeState(nodeId);
        // Call this before using the state id with addRoute; otherwise lookups drop the target.
        nodeStateMapping.put(state.getId(),state);
        return state;
    }

    public void addRoute(String sourceNodeStateId,String targetNodeStateId){
        // Adding the same pair again appends the target id a second time.
        routes.computeIfAbsent(sourceNodeStateId,k -> new ArrayList<>()).add(targetNodeStateId);
    }

    /**
     * An unknown source id gives an empty list, and target ids with no registered state are
     * filtered out.
     */
    public List<RouteNodeState> getRoutesWithNodeStateBySourceNodeStateId(String sourceNodeStateId) {
        return Optional.ofNullable(routes.get(sourceNodeStateId))
                .orElse(Collections.emptyList())
                .stream()
                .map(nodeStateMapping::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public Map<String, List<String>> getRoutes() {
        return routes;
    }

    public Map<String, RouteNodeState> getNodeStateMapping() {
        return nodeStateMapping;
    }
}
