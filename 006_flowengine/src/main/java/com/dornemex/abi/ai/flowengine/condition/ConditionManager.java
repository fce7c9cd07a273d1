/*
 * Picks the run-condition handler for a graph, after rejecting null arguments. A run condition
 * whose type is exactly "branch_identify" gets a BranchIdentifyRunConditionHandler, and every
 * other type gets a ConditionRunConditionHandler. Both are built from the same three arguments.
 */
package com.dornemex.abi.ai.flowengine.condition;

import com.dornemex.abi.ai.flowengine.condition.handler.BranchIdentifyRunConditionHandler;
import com.dornemex.abi.ai.flowengine.condition.handler.ConditionRunConditionHandler;
import com.dornemex.abi.ai.flowengine.condition.handler.RunConditionHandler;
import com.dornemex.abi.ai.flowengine.runtime.Graph;
import com.dornemex.abi.ai.flowengine.runtime.GraphInitParams;

import java.util.Objects;

public class ConditionManager {

    public static RunConditionHandler getConditionHandler(GraphInitParams initParams, Graph graph, RunCondition runCondition) {
        Objects.requireNonNull(initParams, "initParams cannot be null");
        Objects.requireNonNull(graph, "graph cannot be null");
        Objects.requireNonNull(runCondition, "runCondition cannot be null");

        // Calling equals on the literal lets a null type fall through to the default handler
        // instead of throwing. The match is case-sensitive.
        if ("branch_identify".equals(runCondition.getType())) {
            return new BranchIdentifyRunConditionHandler(initParams, graph, runCondition);
        }

        return new ConditionRunConditionHandler(initParams, graph, runCondition);
    }
}
