/*
 * Runs a node's user code and checks what it returns. _run collects the node's input variables
 * from the runtime variable pool by their selectors and hands them to CodeExecutor with the code
 * and its language. The returned map then goes through transformResult. With a declared output
 * schema, transformResult builds a checked copy that holds only the declared outputs. Without a
 * schema, it checks every value in place. Any exception in execution or checking becomes a FAILED
 * result that still carries the inputs. The constants bound nesting depth, string length, number
 * range and precision, and array sizes.
 */
package com.dornemex.abi.ai.flowengine.nodes.code;

import com.dornemex.abi.ai.flowengine.exception.FlowEngineException;
import com.dornemex.abi.ai.flowengine.nodes.NodeType;
import com.dornemex.abi.ai.flowengine.nodes.base.BaseNode;
import com.dornemex.abi.ai.flowengine.nodes.codeexecutor.CodeExecutor;
import com.dornemex.abi.ai.flowengine.runtime.Graph;
import com.dornemex.abi.ai.flowengine.runtime.GraphInitParams;
import com.dornemex.abi.ai.flowengine.runtime.GraphRunContext;
import com.dornemex.abi.ai.flowengine.runtime.entities.GraphRuntimeState;
import com.dornemex.abi.ai.flowengine.runtime.entities.NodeRunResult;
import com.dornemex.abi.ai.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import com.dornemex.abi.ai.flowengine.variable.VariableSelector;
import com.dornemex.abi.ai.flowengine.variable.segment.Segment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodeNode extends BaseNode<CodeNodeData> {
    /**
     * The root map is depth 1 and each nested map adds one, so a map reached at depth 9 is
     * rejected.
     */
    private static final int CODE_MAX_DEPTH = 8;  
    private static final int CODE_MAX_STRING_LENGTH = 655350;
    private static final double CODE_MAX_NUMBER = 9223372036854775807.0;
    private static final double CODE_MIN_NUMBER = -9223372036854775807.0;
    /**
     * Counts the characters after the decimal point in Double.toString, and only for Double
     * values.
     */
    private static final int CODE_MAX_PRECISION = 20;
    /**
     * The three array-length limits are enforced only where the output schema declares an array
     * type.
     */
    private static final int CODE_MAX_NUMBER_ARRAY_LENGTH = 1000;
    private static final int CODE_MAX_STRING_ARRAY_LENGTH = 30;
    private static final int CODE_MAX_OBJECT_ARRAY_LENGTH = 30;


    public CodeNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph, GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        // Hands the node type and the data class to BaseNode; _run reads the node's settings from
        // nodeData.
        super(NodeType.CODE, CodeNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    public NodeRunResult _run(GraphRunContext graphRunContext) {
        String codeLanguage = this.nodeData.getCodeLanguage();
        String code = this.nodeData.getCode();

        // Prepare variables for execution
        Map<String, Object> variables = new HashMap<>();
        // Each selector pairs a variable name with a path into the variable pool. A missing
        // variable is still put in the map, with a null value, so the code always receives every
        // declared name.
        for (VariableSelector variableSelector : this.nodeData.getVariables()) {
            String variableName = variableSelector.getVariable();
            Segment variable = this.graphRuntimeState.getVariablePool().get(variableSelector.getValueSelector());
            if (variable != null) {
                variables.put(variableName, variable.toObject());
            } else {
                variables.put(variableName, null);
            }
        }

        // Execute the code
        try {
            // Validation happens after execution: the raw result is replaced by whatever
            // transformResult returns.
            Map<String, Object> result = CodeExecutor.executeWorkflowCodeTemplate(codeLanguage, code, variables, true);
            result = this.transformResult(result, this.nodeData.getOutputs());
            return NodeRunResult.ofInputOutput(WorkflowNodeExecutionStatus.SUCCEEDED, variables, result);
        } catch (Exception e) {
            NodeRunResult result = NodeRunResult.error(
                WorkflowNodeExecutionStatus.FAILED,
                e,
                e.getMessage(),
                e.getClass().getSimpleName()
            );
            // Inputs are attached on failure as well, so the failed run still records what was
            // passed in.
            result.setInputs(variables);
            return result;
        }
    }

    /**
     * 检查并处理字符串类型的输出结果.
     */
    private String checkString(String value, String variable) {
        // Null is allowed and passed through unchanged.
        if (value == null) {
            return null;
        }

        // Only lengths above 655350 are rejected; a string of exactly 655350 characters passes.
        if (value.length() > CODE_MAX_STRING_LENGTH) {
            throw new FlowEngineException(
                String.format("The length of output variable `%s` must be less than %d characters",
                    variable, CODE_MAX_STRING_LENGTH)
            );
        }

        // 移除null字符
        value = value.replace("\0", "");
        // The returned string has all NUL characters removed, so it can be shorter than the input.
        return value;
    }

    /**
     * 检查并处理数字类型的输出结果.
     */
    private Number checkNumber(Number value, String variable) {
        if (value == null) {
            return null;
        }

        // Every Number kind, whether Integer, Long or Double, is compared through its double value
        // against the bounds.
        double doubleValue = value.doubleValue();
        if (doubleValue > CODE_MAX_NUMBER || doubleValue < CODE_MIN_NUMBER) {
            throw new FlowEngineException(
                String.format("Output variable `%s` is out of range, it must be between %f and %f.",
                    variable, CODE_MIN_NUMBER, CODE_MAX_NUMBER)
            );
        }

        // 检查小数位数
        if (value instanceof Double) {
            // Splits the text form at the dot, so 0.125 gives "125", three digits, which is within
            // the 20-digit limit.
            String[] parts = value.toString().split("\\.");
            if (parts.length > 1) {
                if (parts[1].length() > CODE_MAX_PRECISION) {
                    throw new FlowEngineException(
                        String.format("Output variable `%s` has too high precision, it must be less than %d digits.",
                            variable, CODE_MAX_PRECISION)
                    );
                }
            }
        }

        return value;
    }

    /**
     * 检查并处理布尔类型的输出结果.
     */
    private Boolean checkBoolean(String value, String variable) {
        if (value == null) {
            return null;
        }

        // Case is ignored, so "TRUE" and "False" pass and parseBoolean then maps them to true and
        // false; "yes" throws.
        if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
            throw new FlowEngineException(
                String.format("Output variable `%s` is not a Boolean value.", variable)
            );
        }

        return Boolean.parseBoolean(value);
    }

    /**
     * 转换和验证执行结果.
     * @param result 原始执行结果
     * @param outputSchema 输出变量的模式定义
     * @param prefix 结果变量名前缀
     * @param depth 当前嵌套深度
     * @return 转换后的结果
     */
    private Map<String, Object> transformResult(Map<String, Object> result, Map<String, CodeNodeData.Output> outputSchema, String prefix, int depth) {
        // Checked before anything else, so an over-deep map is rejected even when it is empty.
        if (depth > CODE_MAX_DEPTH) {
            throw new FlowEngineException(String.format("Depth limit %d reached, object too deep.", CODE_MAX_DEPTH));
        }

        Map<String, Object> transformedResult = new HashMap<>();
        // Without a schema, values are only checked, recursing into nested maps. The original
        // result map is returned, not transformedResult.
        if (outputSchema == null) {
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                String outputName = entry.getKey();
                Object outputValue = entry.getValue();
                // Builds dotted paths for error messages: prefix "a" and key "b" give "a.b", and
                // list items add an index, as in "a.b[2]".
                String fullName = prefix.isEmpty() ? outputName : prefix + "." + outputName;

                if (outputValue instanceof Map) {
                    transformResult((Map<String, Object>) outputValue, null, fullName, depth + 1);
                } else if (outputValue instanceof Number) {
                    checkNumber((Number) outputValue, fullName);
                } else if (outputValue instanceof String) {
                    checkString((String) outputValue, fullName);
                } else if (outputValue instanceof List) {
                    List<?> list = (List<?>) outputValue;
                    if (!list.isEmpty()) {
                        // The first element decides the check applied to the whole list. Each
                        // later element is cast to that type, so a mismatch raises
                        // ClassCastException. An empty list is accepted, and a null first element
                        // reaches the throw below.
                        Object firstElement = list.get(0);
                        if (firstElement instanceof Number) {
                            for (int i = 0; i < list.size(); i++) {
                                checkNumber((Number) list.get(i), fullName + "[" + i + "]");
                            }
                        } else if (firstElement instanceof String) {
                            for (int i = 0; i < list.size(); i++) {
                                checkString((String) list.get(i), fullName + "[" + i + "]");
                            }
                        } else if (firstElement instanceof Boolean) {
                            for (int i = 0; i < list.size(); i++) {
                                Object element = list.get(i);
                                checkBoolean(element == null ? null : element.toString(), fullName + "[" + i + "]");
                            }
                        } else if (firstElement instanceof Map) {
                            for (int i = 0; i < list.size(); i++) {
                                Object item = list.get(i);
                                if (item != null) {
                                    transformResult((Map<String, Object>) item, null, fullName + "[" + i + "]", depth + 1);
                                }
                            }
                        } else {
                            throw new FlowEngineException(String.format("Output %s is not a valid array. Make sure all elements are of the same type.", fullName));
                        }
                    }
                } else if (!(outputValue instanceof Boolean) && outputValue != null) {
                    throw new FlowEngineException(String.format("Output %s is not a valid type.", fullName));
                }
            }
            return result;
        } else {
            // Records each schema key once it has been checked, for the count comparison after the
            // loop.
            Map<String, Boolean> parametersValidated = new HashMap<>(16);
            for (Map.Entry<String, CodeNodeData.Output> entry : outputSchema.entrySet()) {
                String outputName = entry.getKey();
                CodeNodeData.Output outputConfig = entry.getValue();
                String fullName = prefix.isEmpty() ? outputName : prefix + "." + outputName;

                // Every key in the schema must appear in the result, though its value may be null.
                if (!result.containsKey(outputName)) {
                    throw new FlowEngineException("Output " + fullName + " is missing.");
                }

                Object value = result.get(outputName);
                // The "object" case recurses with the entry's children schema; if that schema is
                // null, the nested map goes through the schema-less path.
                switch (outputConfig.getType()) {
                    case "object":
                        if (value == null) {
                            transformedResult.put(outputName, null);
                        } else if (!(value instanceof Map)) {
                            throw new FlowEngineException(
                                String.format("Output %s is not an object, got %s instead.", 
                                    fullName, value.getClass().getSimpleName())
                            );
                        } else {
                            transformedResult.put(outputName, transformResult(
                                (Map<String, Object>) value, outputConfig.getChildren(), fullName, depth + 1));
                        }
                        break;

                    case "number":
                        // A value that is not a Number raises ClassCastException here, while null
                        // passes through as null.
                        transformedResult.put(outputName, checkNumber((Number) value, fullName));
                        break;

                    case "string":
                        transformedResult.put(outputName, checkString((String) value, fullName));
                        break;

                    case "array[number]":
                        if (value == null) {
                            transformedResult.put(outputName, null);
                        } else if (!(value instanceof List)) {
                            throw new FlowEngineException(
                                String.format("Output %s is not an array, got %s instead.", 
                                    fullName, value.getClass().getSimpleName())
                            );
                        } else {
                            List<?> list = (List<?>) value;
                            // Sizes up to and including 1000 pass; 1001 elements throw.
                            if (list.size() > CODE_MAX_NUMBER_ARRAY_LENGTH) {
                                throw new FlowEngineException(
                                    String.format("The length of output variable `%s` must be less than %d elements.", 
                                        fullName, CODE_MAX_NUMBER_ARRAY_LENGTH)
                                );
                            }

                            // Builds a new list from the checked elements, so the output never
                            // shares the code's original list.
                            List<Number> transformedList = new ArrayList<>(list.size());
                            for (int i = 0; i < list.size(); i++) {
                                transformedList.add(checkNumber((Number) list.get(i), fullName + "[" + i + "]"));
                            }
                            transformedResult.put(outputName, transformedList);
                        }
                        break;

                    case "array[string]":
                        if (value == null) {
                            transformedResult.put(outputName, null);
                        } else if (!(value instanceof List)) {
                            throw new FlowEngineException(
                                String.format("Output %s is not an array, got %s instead.", 
                                    fullName, value.getClass().getSimpleName())
                            );
                        } else {
                            List<?> list = (List<?>) value;
                            if (list.size() > CODE_MAX_STRING_ARRAY_LENGTH) {
                                throw new FlowEngineException(
                                    String.format("The length of output variable `%s` must be less than %d elements.", 
                                        fullName, CODE_MAX_STRING_ARRAY_LENGTH)
                                );
                            }

                            List<String> transformedList = new ArrayList<>(list.size());
                            for (int i = 0; i < list.size(); i++) {
                                transformedList.add(checkString((String) list.get(i), fullName + "[" + i + "]"));
                            }
                            transformedResult.put(outputName, transformedList);
                        }
                        break;

                    case "array[object]":
                        if (value == null) {
                            transformedResult.put(outputName, null);
                        } else if (!(value instanceof List)) {
                            throw new FlowEngineException(
                                String.format("Output %s is not an array, got %s instead.", 
                                    fullName, value.getClass().getSimpleName())
                            );
                        } else {
                            List<?> list = (List<?>) value;
                            if (list.size() > CODE_MAX_OBJECT_ARRAY_LENGTH) {
                                throw new FlowEngineException(
                                    String.format("The length of output variable `%s` must be less than %d elements.", 
                                        fullName, CODE_MAX_OBJECT_ARRAY_LENGTH)
                                );
                            }

                            // Null items stay null, and every map item is checked against the same
                            // children schema.
                            List<Map<String, Object>> transformedList = new ArrayList<>();
                            for (int i = 0; i < list.size(); i++) {
                                Object item = list.get(i);
                                if (item == null) {
                                    transformedList.add(null);
                                } else if (!(item instanceof Map)) {
                                    throw new FlowEngineException(
                                        String.format("Output %s[%d] is not an object, got %s instead.", 
                                            fullName, i, item.getClass().getSimpleName())
                                    );
                                } else {
                                    transformedList.add(transformResult(
                                        (Map<String, Object>) item, outputConfig.getChildren(), 
                                        fullName + "[" + i + "]", depth + 1));
                                }
                            }
                            transformedResult.put(outputName, transformedList);
                        }
                        break;

                    default:
                        // Types other than these six, such as "boolean", are rejected.
                        throw new FlowEngineException("Output type " + outputConfig.getType() + " is not supported.");
                }
                // Reached only when the entry passed, because every failing case throws before
                // this point.
                parametersValidated.put(outputName, true);
            }

            // Every schema key was already found in the result, so the counts differ only when the
            // result holds extra keys. For example, schema {a} with result {a, b} gives 1 against
            // 2 and throws.
            if (parametersValidated.size() != result.size()) {
                throw new FlowEngineException("Not all output parameters are validated.");
            }

            return transformedResult;
        }
    }

    /**
     * 转换和验证执行结果的简化方法，从根级别开始（深度从1开始）.
     * @param result 原始执行结果
     * @param outputSchema 输出变量的模式定义
     * @return 转换后的结果
     */
    private Map<String, Object> transformResult(Map<String, Object> result, Map<String, CodeNodeData.Output> outputSchema) {
        // Starts at depth 1 with an empty prefix, so top-level names appear unprefixed in error
        // messages.
        return transformResult(result, outputSchema, "", 1);
    }

    public Map<String, List<String>> extractVariableSelectorToVariableMapping(
        Map<String, Object> graphConfig,
        String nodeId,
        CodeNodeData nodeData
    ) {
        // Keys take the form "nodeId.variable", so node "n1" with variable "x" gives "n1.x". If
        // two selectors share a variable name, the later one overwrites the earlier.
        Map<String, List<String>> mapping = new HashMap<>(8);
        for (VariableSelector variableSelector : nodeData.getVariables()) {
            mapping.put(nodeId + "." + variableSelector.getVariable(), variableSelector.getValueSelector());
        }
        return mapping;
    }
}
