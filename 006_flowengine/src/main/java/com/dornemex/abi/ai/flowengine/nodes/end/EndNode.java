/*
 * Copies the values named by the node's output selectors out of the graph's variable pool into one
 * map. It publishes that map into the run's shared output state and returns it as both the inputs
 * and the outputs of a succeeded result.
 */
package com.dornemex.abi.ai.flowengine.nodes.end;

import com.dornemex.abi.ai.flowengine.nodes.NodeType;
import com.dornemex.abi.ai.flowengine.nodes.base.BaseNode;
import com.dornemex.abi.ai.flowengine.runtime.Graph;
import com.dornemex.abi.ai.flowengine.runtime.GraphInitParams;
import com.dornemex.abi.ai.flowengine.runtime.GraphRunContext;
import com.dornemex.abi.ai.flowengine.runtime.entities.GraphRuntimeState;
import com.dornemex.abi.ai.flowengine.runtime.entities.NodeRunResult;
import com.dornemex.abi.ai.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import com.dornemex.abi.ai.flowengine.variable.VariableSelector;
import com.dornemex.abi.ai.flowengine.variable.segment.Segment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The node type is fixed to END both in the super call and in getNodeType.
 */
public class EndNode extends BaseNode<EndNodeData> {

    private static final NodeType NODE_TYPE = NodeType.END;

    public EndNode(String id,
        Map<String, Object> config,
        GraphInitParams graphInitParams,
        Graph graph,
        GraphRuntimeState graphRuntimeState,
        String previousNodeId,
        String threadPoolId) {
        super(NodeType.END, EndNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    public NodeRunResult _run(GraphRunContext graphRunContext) {
        List<VariableSelector> outputVariables = getNodeData().getOutputs();
        Map<String, Object> outputs = new HashMap<>(16);
        for (VariableSelector variableSelector : outputVariables) {
            // A selector whose path has no value in the pool is not skipped: its variable name is
            // still written, with a null value.
            Segment variable = getGraphRuntimeState().getVariablePool().get(variableSelector.getValueSelector());
            Object value = null;
            if (variable != null) {
                value = variable.toObject();
            }
            // If two selectors share a variable name, the later one in the list overwrites the
            // earlier value.
            outputs.put(variableSelector.getVariable(), value);
        }

        // putAll overwrites any earlier entries in the shared outputs that use the same keys, so
        // these values are the ones the run ends with.
        getGraphRuntimeState().getOutputs().putAll(outputs);
        return NodeRunResult.ofInputOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs, outputs);
    }

    @Override
    public NodeType getNodeType() {
        return NODE_TYPE;
    }
}
