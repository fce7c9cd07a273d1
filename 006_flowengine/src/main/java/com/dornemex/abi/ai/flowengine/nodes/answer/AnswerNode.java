/*
 * Renders the answer node's text from the shared variable pool and streams it as a message. The
 * full answer is built from route chunks taken from this node's own data and is returned as output
 * "answer". When the graph's route map holds a split route list for this node id, that list is
 * rendered and emitted in place of the full text. A static helper lists the variables the answer
 * template refers to.
 */
package com.dornemex.abi.ai.flowengine.nodes.answer;

import com.dornemex.abi.ai.flowengine.nodes.NodeType;
import com.dornemex.abi.ai.flowengine.nodes.base.BaseNode;
import com.dornemex.abi.ai.flowengine.runtime.Graph;
import com.dornemex.abi.ai.flowengine.runtime.GraphInitParams;
import com.dornemex.abi.ai.flowengine.runtime.GraphRunContext;
import com.dornemex.abi.ai.flowengine.runtime.entities.GraphRuntimeState;
import com.dornemex.abi.ai.flowengine.runtime.entities.LLMAnswerGenerateRouteHelp;
import com.dornemex.abi.ai.flowengine.runtime.entities.NodeRunResult;
import com.dornemex.abi.ai.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import com.dornemex.abi.ai.flowengine.variable.VariableSelector;
import com.dornemex.abi.ai.flowengine.variable.VariableTemplateParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnswerNode extends BaseNode<AnswerNodeData> {
    private static final NodeType NODE_TYPE = NodeType.ANSWER;

    public AnswerNode(
            String id,
            Map<String, Object> config,
            GraphInitParams graphInitParams,
            Graph graph,
            GraphRuntimeState graphRuntimeState,
            String previousNodeId,
            String threadPoolId) {
        super(NodeType.ANSWER, AnswerNodeData.class, id, config, graphInitParams, graph, graphRuntimeState,
                previousNodeId, threadPoolId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public NodeRunResult _run(GraphRunContext graphRunContext) {
        // Null when the route map has no entry for this node id, which selects the full answer for
        // emitting below.
        List<GenerateRouteChunk> splitGenerateRoutes = (List) graph.getLlmAnswerGenerateRouteHelp()
                .getAnswerGenerateRouteMap().get(nodeId);
        List<GenerateRouteChunk> generateRoutes = LLMAnswerGenerateRouteHelp
                .extractGenerateRouteFromNodeData(getNodeData());
        String fullAnswer = generateAnswer(generateRoutes);
        Map<String, Object> outputs = new HashMap<>();
        outputs.put("answer", fullAnswer);
        if (splitGenerateRoutes == null) {
            emitMessage(graphRunContext, fullAnswer);
        } else {
            String splitAnswer = generateAnswer(splitGenerateRoutes);
            emitMessage(graphRunContext, splitAnswer);
        }
        // The output carries the full answer even when a split answer was the one emitted.
        return NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs);
    }

    /**
     * Keys join the node id and the template variable with a dot, so variable "x" in node "a1"
     * gives "a1.x", mapped to its value selector. A repeated variable name keeps the last
     * selector.
     */
    public static Map<String, List<String>> extractVariableSelectorToVariableMapping(Map<String, Object> graphConfig,
            String nodeId, AnswerNodeData nodeData) {
        VariableTemplateParser parser = new VariableTemplateParser(nodeData.getAnswer());
        List<VariableSelector> variableSelectors = parser.extractVariableSelectors();
        Map<String, List<String>> variableMapping = new HashMap<>(8);
        for (VariableSelector selector : variableSelectors) {
            String fullVariableName = nodeId + '.' + selector.getVariable();
            variableMapping.put(fullVariableName, selector.getValueSelector());
        }
        return variableMapping;
    }

    @Override
    public NodeType getNodeType() {
        return NODE_TYPE;
    }

}
