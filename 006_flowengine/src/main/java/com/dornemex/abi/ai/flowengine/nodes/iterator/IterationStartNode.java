/*
 * Entry node of an iteration's inner graph. It does no work and always reports SUCCEEDED, so
 * execution flows on to the nodes after it.
 */
package com.dornemex.abi.ai.flowengine.nodes.iterator;

import com.dornemex.abi.ai.flowengine.nodes.NodeType;
import com.dornemex.abi.ai.flowengine.nodes.base.BaseNode;
import com.dornemex.abi.ai.flowengine.runtime.Graph;
import com.dornemex.abi.ai.flowengine.runtime.GraphInitParams;
import com.dornemex.abi.ai.flowengine.runtime.GraphRunContext;
import com.dornemex.abi.ai.flowengine.runtime.entities.GraphRuntimeState;
import com.dornemex.abi.ai.flowengine.runtime.entities.NodeRunResult;
import com.dornemex.abi.ai.flowengine.runtime.entities.WorkflowNodeExecutionStatus;

import java.util.Map;

public class IterationStartNode extends BaseNode<IterationStartNodeData> {

    public IterationStartNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph, GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        super(NodeType.ITERATION_START, IterationStartNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }


    /**
     * Touches no variables; the index and item for the pass are seeded by IterationNode before the
     * inner graph starts.
     */
    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        return NodeRunResult.ofSimple(WorkflowNodeExecutionStatus.SUCCEEDED);
    }
}
