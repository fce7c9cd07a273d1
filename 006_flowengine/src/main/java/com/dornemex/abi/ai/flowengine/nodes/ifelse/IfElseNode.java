/*
 * Evaluates branch conditions against the graph's variable pool and picks which outgoing edge the
 * workflow follows. When the node data carries a list of cases, a ConditionProcessor evaluates
 * each case in order and the first case whose combined result is true is selected. Otherwise the
 * flat legacy condition list yields a plain "true" or "false" handle. Each evaluated group is
 * appended to process data under "condition_results", and the chosen id becomes both the
 * "selected_case_id" output and the edge source handle; an exception during evaluation becomes a
 * FAILED result that still carries whatever inputs and process data were gathered.
 */
package com.dornemex.abi.ai.flowengine.nodes.ifelse;

import com.dornemex.abi.ai.flowengine.condition.Condition;
import com.dornemex.abi.ai.flowengine.condition.ConditionProcessor;
import com.dornemex.abi.ai.flowengine.condition.ConditionResult;
import com.dornemex.abi.ai.flowengine.nodes.NodeType;
import com.dornemex.abi.ai.flowengine.nodes.base.BaseNode;
import com.dornemex.abi.ai.flowengine.runtime.Graph;
import com.dornemex.abi.ai.flowengine.runtime.GraphInitParams;
import com.dornemex.abi.ai.flowengine.runtime.GraphRunContext;
import com.dornemex.abi.ai.flowengine.runtime.entities.GraphRuntimeState;
import com.dornemex.abi.ai.flowengine.runtime.entities.NodeRunResult;
import com.dornemex.abi.ai.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import com.dornemex.abi.ai.flowengine.variable.VariablePool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IfElseNode extends BaseNode<IfElseNodeData> {
    private static final Logger logger = LoggerFactory.getLogger(IfElseNode.class);

    public IfElseNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph, GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        super(NodeType.IF_ELSE, IfElseNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    public Class<IfElseNodeData> getNodeDataClass() {
        return IfElseNodeData.class;
    }

    @Override
    public NodeRunResult _run(GraphRunContext graphRunContext) {
        // Seeded with an empty "conditions" list so that a failure before evaluation finishes
        // still reports the key, just empty.
        Map<String, Object> nodeInputs = new HashMap<>();
        nodeInputs.put("conditions", new ArrayList<>());

        Map<String, Object> processData = new HashMap<>();
        processData.put("condition_results", new ArrayList<>());

        // Overwritten for every evaluated case, so after the loop it holds the input conditions of
        // the selected case, or of the last case when none matched.
        List<?> inputConditions = new ArrayList<>();
        boolean finalResult = false;
        // Stays null in the cases branch when no case matches; the edge handle then falls back to
        // "false" while the "selected_case_id" output remains null.
        String selectedCaseId = null;
        ConditionProcessor conditionProcessor = new ConditionProcessor();

        try {
            // Handle new structure with cases
            if (getNodeData().getCases().isPresent()) {
                // Cases run in list order and the loop breaks on the first true result, so later
                // cases are neither evaluated nor recorded; with cases A false, B true, C,
                // condition_results gets two entries and B is selected.
                for (Case caseItem : getNodeData().getCases().get()) {
                    ConditionResult conditionResult = conditionProcessor.processConditions(
                            getGraphRuntimeState().getVariablePool(),
                            caseItem.getConditions(),
                            caseItem.getLogicalOperator());

                    inputConditions = conditionResult.getInputConditions();
                    List<Boolean> groupResult = conditionResult.getGroupResults();
                    // Holds the result of the last evaluated case, so it ends false when every
                    // case fails.
                    finalResult = conditionResult.isFinalResult();

                    Map<String, Object> conditionResultMap = new HashMap<>();
                    // The case is converted to plain maps so the process data holds only maps,
                    // lists and scalar values.
                    conditionResultMap.put("group", caseToMap(caseItem));
                    conditionResultMap.put("results", groupResult);
                    conditionResultMap.put("final_result", finalResult);

                    ((List<Map<String, Object>>) processData.get("condition_results")).add(conditionResultMap);

                    if (finalResult) {
                        selectedCaseId = caseItem.getCaseId();
                        break;
                    }
                }
            } else { // Handle old structure without cases
                // Legacy path for node data without cases; the helper substitutes an empty list
                // when the condition list is null.
                ConditionResult conditionResult = shouldNotUseOldFunction(
                                conditionProcessor,
                                getGraphRuntimeState().getVariablePool(),
                                getNodeData().getConditions(),
                                getNodeData().getLogicalOperator());

                inputConditions = conditionResult.getInputConditions();
                List<Boolean> groupResult = conditionResult.getGroupResults();
                finalResult = conditionResult.isFinalResult();
                // The legacy handle is the string form of the boolean, so edges must be keyed
                // "true" or "false".
                selectedCaseId = finalResult ? "true" : "false";

                Map<String, Object> conditionResultMap = new HashMap<>();
                // No case exists here, so the group is labelled "default" in place of a case map.
                conditionResultMap.put("group", "default");
                conditionResultMap.put("results", groupResult);
                conditionResultMap.put("final_result", finalResult);

                ((List<Map<String, Object>>) processData.get("condition_results")).add(conditionResultMap);
            }

            // Reached only after evaluation succeeds, so the error path keeps the empty
            // placeholder or the earlier value.
            nodeInputs.put("conditions", inputConditions);
        } catch (Exception e) {
            // Every exception, including one from converting a case to a map, ends here and is
            // reported as a FAILED result instead of propagating.
            logger.warn("IfElseNode run failed: " + e.getMessage());
            NodeRunResult result = NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, e,
                    e.getMessage(), "IfElseNodeError");
            result.setInputs(nodeInputs);
            result.setProcessData(processData);
            return result;
        }

        Map<String, Object> outputs = new HashMap<>();
        outputs.put("result", finalResult);
        outputs.put("selected_case_id", selectedCaseId);

        NodeRunResult result = NodeRunResult.ofInputOutput(WorkflowNodeExecutionStatus.SUCCEEDED, nodeInputs, outputs);
        // Falls back to "false" so a run with no matching case still follows the false edge.
        result.setEdgeSourceHandle(selectedCaseId != null ? selectedCaseId : "false");
        result.setProcessData(processData);

        return result;
    }

    /**
     * Flattens a case into a string-keyed map with its id, operator and each condition converted
     * by conditionToMap; the case's condition list must not be null or the stream call throws.
     */
    private Map<String, Object> caseToMap(Case caseItem) {
        Map<String, Object> map = new HashMap<>();
        map.put("case_id", caseItem.getCaseId());
        map.put("logical_operator", caseItem.getLogicalOperator());
        map.put("conditions", caseItem.getConditions().stream()
                .map(this::conditionToMap)
                .collect(Collectors.toList()));
        return map;
    }

    /**
     * Copies the four condition fields into a map as they are, without converting the values
     * themselves.
     */
    private Map<String, Object> conditionToMap(Condition condition) {
        Map<String, Object> map = new HashMap<>();
        map.put("variable_selector", condition.getVariableSelector());
        map.put("comparison_operator", condition.getComparisonOperator());
        map.put("value", condition.getValue());
        map.put("sub_variable_condition", condition.getSubVariableCondition());
        return map;
    }

    /**
     * Runs the legacy flat condition list through the processor, passing an empty list when the
     * configured list is null; the operator goes through unchanged.
     */
    private ConditionResult shouldNotUseOldFunction(ConditionProcessor conditionProcessor, VariablePool variablePool,
                                                    List<Condition> conditions, String operator) {
        return conditionProcessor.processConditions(
                variablePool,
                conditions != null ? conditions : Collections.emptyList(),
                operator
        );
    }
}
