/*
 * Base for route guards: each subclass holds the graph, its init parameters and one RunCondition,
 * all fixed at construction. It answers check from the current runtime state and the state of the
 * node the route leaves. The fields are final, so one handler instance serves a single condition.
 */
package com.dornemex.abi.ai.flowengine.condition.handler;

import com.dornemex.abi.ai.flowengine.condition.RunCondition;
import com.dornemex.abi.ai.flowengine.runtime.Graph;
import com.dornemex.abi.ai.flowengine.runtime.GraphInitParams;
import com.dornemex.abi.ai.flowengine.runtime.entities.GraphRuntimeState;
import com.dornemex.abi.ai.flowengine.runtime.entities.RouteNodeState;

public abstract class RunConditionHandler {
    protected final GraphInitParams initParams;
    protected final Graph graph;
    protected final RunCondition condition;

    public RunConditionHandler(GraphInitParams initParams, Graph graph, RunCondition condition) {
        this.initParams = initParams;
        this.graph = graph;
        this.condition = condition;
    }

    /**
     * 判断是否符合运行条件
     */
    public abstract boolean check(GraphRuntimeState graphRuntimeState, RouteNodeState previousRouteNodeState);
}
