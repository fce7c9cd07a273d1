/*
 * Decides whether a route may be taken by comparing the branch label set on the run condition with
 * the edge source handle recorded in the previous node's run result. A missing configured label is
 * a configuration error and throws. A missing result or handle just means the branch is not taken.
 */
package com.dornemex.abi.ai.flowengine.condition.handler;

import com.dornemex.abi.ai.flowengine.condition.RunCondition;
import com.dornemex.abi.ai.flowengine.runtime.Graph;
import com.dornemex.abi.ai.flowengine.runtime.GraphInitParams;
import com.dornemex.abi.ai.flowengine.runtime.entities.GraphRuntimeState;
import com.dornemex.abi.ai.flowengine.runtime.entities.NodeRunResult;
import com.dornemex.abi.ai.flowengine.runtime.entities.RouteNodeState;

public class BranchIdentifyRunConditionHandler extends RunConditionHandler {
    public BranchIdentifyRunConditionHandler(GraphInitParams initParams, Graph graph, RunCondition condition) {
        super(initParams, graph, condition);
    }

    @Override
    public boolean check(GraphRuntimeState graphRuntimeState, RouteNodeState previousRouteNodeState) {
        // The configured label is checked first, so a misconfigured condition fails even when the
        // previous node produced no result.
        if (condition.getBranchIdentify() == null || condition.getBranchIdentify().isEmpty()) {
            throw new RuntimeException("Branch identify is required");
        }
        NodeRunResult runResult = previousRouteNodeState.getNodeRunResult();
        if (runResult == null) {
            // 如果没有运行结果，则返回false
            return false;
        }
        if (runResult.getEdgeSourceHandle() == null || runResult.getEdgeSourceHandle().isEmpty()) {
            // 如果没有边映射，则不走此分支
            return false;
        }
        // 判断上次节点的边分支是否和当前配置的分支相同
        return condition.getBranchIdentify().equals(runResult.getEdgeSourceHandle());
    }
}
