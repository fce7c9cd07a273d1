/*
 * Runs another workflow as a nested call and returns its end outputs. _run resolves each tool
 * parameter against the current variable pool, looks up the tool workflow's YAML in the request
 * context by provider id, parses its graph and variable declarations, and builds a fresh variable
 * pool and GraphEngine one call level deeper. After the nested run, its first iteration error, if
 * any, fails the node; otherwise its outputs become this node's outputs. Any exception ends as a
 * FAILED result that still carries the resolved parameters.
 */
package com.dornemex.abi.ai.flowengine.nodes.tool;

import com.dornemex.abi.ai.flowengine.api.ToolNodeContext;
import com.dornemex.abi.ai.flowengine.nodes.NodeType;
import com.dornemex.abi.ai.flowengine.nodes.base.BaseNode;
import com.dornemex.abi.ai.flowengine.runtime.Graph;
import com.dornemex.abi.ai.flowengine.runtime.GraphEngine;
import com.dornemex.abi.ai.flowengine.runtime.GraphInitParams;
import com.dornemex.abi.ai.flowengine.runtime.GraphRunContext;
import com.dornemex.abi.ai.flowengine.runtime.YamlParser;
import com.dornemex.abi.ai.flowengine.runtime.entities.GraphRuntimeState;
import com.dornemex.abi.ai.flowengine.runtime.entities.NodeRunResult;
import com.dornemex.abi.ai.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import com.dornemex.abi.ai.flowengine.variable.Variable;
import com.dornemex.abi.ai.flowengine.variable.VariableFactory;
import com.dornemex.abi.ai.flowengine.variable.VariablePool;
import com.dornemex.abi.ai.flowengine.variable.segment.Segment;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Runs a workflow used as a tool. Its YAML comes from the request's tool workflow contents under
 * the node's provider id; the tool parameters are its inputs, and its end outputs are published as
 * "json" (the map) and "text" (the map as JSON).
 */
public class ToolNode extends BaseNode<ToolNodeData> {

    /**
     * A single shared mapper that only serializes the tool's output map to JSON text.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public ToolNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph,
                    GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        super(NodeType.TOOL, ToolNodeData.class, id, config, graphInitParams, graph, graphRuntimeState,
                previousNodeId, threadPoolId);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        // Declared before the try so the catch block can report whatever parameters were resolved
        // before the failure.
        Map<String, Object> parameters = new HashMap<>();
        try {
            VariablePool variablePool = graphRuntimeState.getVariablePool();
            // Parameters are resolved in the caller's pool, before the tool workflow exists, so
            // placeholders refer to this workflow's nodes.
            for (Map.Entry<String, ToolNodeData.ToolInput> entry : nodeData.getToolParameters().entrySet()) {
                parameters.put(entry.getKey(), resolve(entry.getValue(), variablePool));
            }
            ToolNodeContext toolContext = graphRunContext.getRunContext().getRequestContext()
                    .getToolWorkflowContent(nodeData.getProviderId());
            if (toolContext == null) {
                throw new IllegalArgumentException("Tool workflow " + nodeData.getProviderId() + " not found");
            }
            // The context object is changed in place, so the request context later sees which node
            // instance ran this tool workflow.
            toolContext.setNodeInstanceId(nodeInstanceId);

            // A YAML document without "workflow" or "graph" leads to a null-pointer or cast
            // exception here. The catch block turns it into a FAILED result.
            Map<String, Object> workflow = (Map<String, Object>) YamlParser.parseYaml(toolContext.getYamlContext()).get("workflow");
            Map<String, Object> toolGraphConfig = (Map<String, Object>) workflow.get("graph");
            List<Variable> environmentVariables = toVariables((List<Map<String, Object>>) workflow.get("environment_variables"), true);
            List<Variable> conversationVariables = toVariables((List<Map<String, Object>>) workflow.get("conversation_variables"), false);
            // The tool run shares a copy of the caller's system variables, takes the resolved
            // parameters as its user inputs, and gets its own environment and conversation
            // variables from its YAML.
            VariablePool toolVariablePool = new VariablePool(new HashMap<>(variablePool.getSystemVariables()), parameters,
                    environmentVariables, conversationVariables);

            // Passing a null root makes Graph.init choose the tool workflow's start node. The
            // depth is one more than this node's, and the sub-workflow id is passed as a string.
            GraphEngine toolEngine = new GraphEngine("tool", Graph.init(toolGraphConfig, null), toolGraphConfig,
                    String.valueOf(toolContext.getSubWorkflowId()), workflowCallDepth + 1, toolVariablePool, threadPoolId);
            // The derived context keeps the caller's iteration run id, links back to this node,
            // and passes 0 as its last argument.
            GraphRunContext toolRunContext = graphRunContext.derive(toolEngine, this, graphRunContext.getIterationRunId(), 0);
            toolEngine.run(toolRunContext);
            // Only the first recorded error becomes the failure message; any others are dropped.
            if (!toolRunContext.getIterationErrors().isEmpty()) {
                throw new IllegalStateException(toolRunContext.getIterationErrors().get(0));
            }

            Map<String, Object> toolOutputs = toolEngine.getGraphRuntimeState().getOutputs();
            Map<String, Object> outputs = new HashMap<>();
            outputs.put("json", toolOutputs);
            // "text" carries the same map as JSON. For example, outputs {a=1} give {"a":1}.
            outputs.put("text", MAPPER.writeValueAsString(toolOutputs));
            return NodeRunResult.ofInputOutput(WorkflowNodeExecutionStatus.SUCCEEDED, parameters, outputs);
        } catch (Exception e) {
            NodeRunResult result = NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, e, e.getMessage(),
                    e.getClass().getSimpleName());
            result.setInputs(parameters);
            return result;
        }
    }

    /**
     * Turns one ToolInput into a value. For "variable", the value must be a list of selector
     * strings; a selector with no variable in the pool gives null. For "mixed", a String value
     * goes through convertTemplate. Every other case, including "constant", a non-string "mixed"
     * value or an unknown type, returns the raw value unchanged.
     */
    @SuppressWarnings("unchecked")
    private Object resolve(ToolNodeData.ToolInput input, VariablePool variablePool) {
        if ("variable".equals(input.getType())) {
            Segment variable = variablePool.get((List<String>) input.getValue());
            return variable != null ? variable.toObject() : null;
        }
        if ("mixed".equals(input.getType()) && input.getValue() instanceof String) {
            return variablePool.convertTemplate((String) input.getValue());
        }
        return input.getValue();
    }

    /**
     * Builds environment or conversation variables from the YAML mappings. A missing list gives an
     * empty list rather than null, so the VariablePool constructor always receives a list.
     */
    private List<Variable> toVariables(List<Map<String, Object>> mappings, boolean environment) {
        if (mappings == null) {
            return new ArrayList<>();
        }
        return mappings.stream()
                .map(map -> environment ? VariableFactory.buildEnvironmentVariableFromMapping(map)
                        : VariableFactory.buildConversationVariableFromMapping(map))
                .collect(Collectors.toList());
    }
}
