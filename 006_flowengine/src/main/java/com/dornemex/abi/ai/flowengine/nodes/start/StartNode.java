/*
 * Start node of a workflow. It copies the run's user inputs and system variables from the variable
 * pool into one map and returns that map as both the node's inputs and its outputs. Storing the
 * outputs under this node's id is left to the engine.
 */
package com.dornemex.abi.ai.flowengine.nodes.start;

import com.dornemex.abi.ai.flowengine.nodes.NodeType;
import com.dornemex.abi.ai.flowengine.nodes.base.BaseNode;
import com.dornemex.abi.ai.flowengine.runtime.Graph;
import com.dornemex.abi.ai.flowengine.runtime.GraphInitParams;
import com.dornemex.abi.ai.flowengine.runtime.GraphRunContext;
import com.dornemex.abi.ai.flowengine.runtime.entities.GraphRuntimeState;
import com.dornemex.abi.ai.flowengine.runtime.entities.NodeRunResult;
import com.dornemex.abi.ai.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import com.dornemex.abi.ai.flowengine.variable.VariableNodeIdConstants;
import com.dornemex.abi.ai.flowengine.variable.VariablePool;

import java.util.HashMap;
import java.util.Map;

/**
 * Publishes the user inputs under the start node's id, so "{{#start.x#}}" reads input x. The
 * system variables are added as "sys.name".
 */
public class StartNode extends BaseNode<StartNodeData> {

    public StartNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph,
                     GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        super(NodeType.START, StartNodeData.class, id, config, graphInitParams, graph, graphRuntimeState,
                previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        VariablePool variablePool = graphRuntimeState.getVariablePool();
        // A copy, so adding system entries below never changes the pool's own user-input map.
        Map<String, Object> nodeInputs = new HashMap<>(variablePool.getUserInputs());
        for (Map.Entry<String, Object> entry : variablePool.getSystemVariables().entrySet()) {
            // Each system key gets the system node id and a dot as prefix. If a user input already
            // has the same dotted key, the system value replaces it.
            nodeInputs.put(VariableNodeIdConstants.SYSTEM_VARIABLE_NODE_ID + "." + entry.getKey(), entry.getValue());
        }
        // The same map instance serves as inputs and outputs, so any later change to one shows in
        // the other.
        return NodeRunResult.ofInputOutput(WorkflowNodeExecutionStatus.SUCCEEDED, nodeInputs, nodeInputs);
    }
}
