/*
 * Applies a list of assignment operations to variables in the graph's variable pool, then persists
 * the changed conversation variables. For each item, _run checks it through VariableValidator,
 * resolves a variable input to its value, computes the new value in handleItem and writes it back
 * to the pool. Items run in list order, so later items see earlier updates. A failure in that loop
 * ends the run as FAILED, while writes from earlier items stay. A second pass over the distinct
 * updated selectors builds process data keyed by variable name and saves those under the
 * conversation prefix using sys.conversation_id.
 */
package com.dornemex.abi.ai.flowengine.nodes.variable_assignment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dornemex.abi.ai.flowengine.exception.FlowEngineException;
import com.dornemex.abi.ai.flowengine.nodes.NodeType;
import com.dornemex.abi.ai.flowengine.nodes.base.BaseNode;
import com.dornemex.abi.ai.flowengine.runtime.Graph;
import com.dornemex.abi.ai.flowengine.runtime.GraphInitParams;
import com.dornemex.abi.ai.flowengine.runtime.GraphRunContext;
import com.dornemex.abi.ai.flowengine.runtime.entities.GraphRuntimeState;
import com.dornemex.abi.ai.flowengine.runtime.entities.NodeRunResult;
import com.dornemex.abi.ai.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import com.dornemex.abi.ai.flowengine.variable.ConversationVariableHelper;
import com.dornemex.abi.ai.flowengine.variable.Variable;
import com.dornemex.abi.ai.flowengine.variable.segment.Segment;
import com.dornemex.abi.ai.flowengine.variable.segment.SegmentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VariableAssignerNode extends BaseNode<VariableAssignerNodeData> {
  /**
   * Used only to parse JSON strings into maps for SET on object variables.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();

  public VariableAssignerNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph,
      GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
    super(NodeType.VARIABLE_ASSIGNER, VariableAssignerNodeData.class, id, config, graphInitParams, graph, graphRuntimeState,
        previousNodeId, threadPoolId);
  }

  @Override
  protected NodeRunResult _run(GraphRunContext graphRunContext) {
    Map<String, Object> processData = new HashMap<>(16);
    // A set, so a variable changed by several items is reported and saved once; List equality
    // compares elements, so equal selectors collapse.
    Set<List<String>> updatedVariableSelectors = new HashSet<>();

    try {
      // A null items list throws here and is caught below, so the run fails instead of propagating
      // the exception.
      for (VariableOperationItem item : getNodeData().getItems()) {
        Segment variable = graphRuntimeState.getVariablePool().get(item.getVariableSelector());
        if (variable == null) {
          throw new FlowEngineException("Variable not found:" + item.getVariableSelector());
        }

        // Check if the operation is supported by the variable type
        if (!VariableValidator.isOperationSupported(variable.getValueType(), item.getOperation())) {
          throw new FlowEngineException("OperationNotSupportedError:" + item.getOperation() + "," + variable.getValueType());
        }

        // Check if the variable assignment type is supported
        if (item.getInputType() == InputType.VARIABLE && !VariableValidator.isVariableInputSupported(item.getOperation())) {
          throw new FlowEngineException("InputTypeNotSupportedError:" + InputType.VARIABLE + "," + item.getOperation());
        }
        // Constants are never accepted for array variables, since isConstantInputSupported returns
        // false for every type except STRING, OBJECT and NUMBER.
        if (item.getInputType() == InputType.CONSTANT
            && !VariableValidator.isConstantInputSupported(variable.getValueType(), item.getOperation())) {
          throw new FlowEngineException("InputTypeNotSupportedError:" + InputType.CONSTANT + "," + item.getOperation());
        }

        // Check variable valid
        if (item.getInputType() == InputType.VARIABLE && item.getOperation() != Operation.CLEAR
            && item.getOperation() != Operation.REMOVE_FIRST && item.getOperation() != Operation.REMOVE_LAST
            && item.getValue() != null) {
          Segment valueVar = graphRuntimeState.getVariablePool().get((List) item.getValue());
          if (valueVar == null) {
            throw new FlowEngineException("VariableNotFoundError:" + item.getValue());
          }
          // A referenced variable of type NONE skips the whole item, leaving the target unchanged
          // and not marked as updated.
          if (valueVar.getValueType() == SegmentType.NONE) {
            continue;
          }
          // Mutates the item object itself, replacing the selector with the resolved value.
          item.setValue(valueVar.getValue());
        }

        // Ensure the input value is valid for the corresponding operation
        if (item.getOperation() == Operation.SET && variable.getValueType() == SegmentType.OBJECT
            && item.getValue() instanceof String) {
          try {
            item.setValue(objectMapper.readValue((String) item.getValue(), Map.class));
          } catch (Exception e) {
            throw new FlowEngineException("InvalidInputValueError:" + item.getValue());
          }
        }

        // Type check on the final value. For example, NUMBER with DIVIDE rejects 0, and a Long is
        // rejected because only Integer, Double and Float pass.
        if (!VariableValidator.isInputValueValid(variable.getValueType(), item.getOperation(), item.getValue())) {
          throw new FlowEngineException("InvalidInputValueError:" + item.getValue());
        }
        // The segment is changed in place and then re-added under the same selector.
        Object updatedValue = handleItem(variable, item.getOperation(), item.getValue());
        variable.setValue(updatedValue);
        graphRuntimeState.getVariablePool().add(item.getVariableSelector(), variable);
        updatedVariableSelectors.add(item.getVariableSelector());
      }
    } catch (Exception e) {
      // An exception from any item aborts the remaining items; changes from earlier items are not
      // rolled back.
      return NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, e, e.getMessage(), "VariableAssignerError");
    }

    // Reached only after every item has succeeded.
    for (List<String> selector : updatedVariableSelectors) {
      // The pool value is cast to Variable to read its name. A ClassCastException here is outside
      // the try block, so it propagates instead of producing a FAILED result.
      Variable variable = (Variable) graphRuntimeState.getVariablePool().get(selector);
      if (variable == null) {
        throw new FlowEngineException("VariableNotFoundError:" + selector);
      }

      // Create process data
      processData.put(variable.getName(), variable.getValue());

      // Only selectors whose first segment is conversation are persisted, using the id held in the
      // sys.conversation_id pool entry.
      if (selector.get(0).equals("conversation")) {
        // Update conversation variable
        Variable conversationIdVar = (Variable) graphRuntimeState.getVariablePool().get(Arrays.asList("sys", "conversation_id"));
        if (conversationIdVar == null) {
          throw new FlowEngineException("ConversationIDNotFoundError");
        }

        String conversationId = (String) conversationIdVar.getValue();
        ConversationVariableHelper.save(conversationId, variable, graphRunContext.getRunContext().getRequestContext());
      }
    }

    // Create and return the NodeRunResult
    NodeRunResult result = NodeRunResult.ofSimple(WorkflowNodeExecutionStatus.SUCCEEDED);
    // Maps each updated variable's name to its new value; when two variables share a name, only
    // the last one seen is kept.
    result.setProcessData(processData);
    Map<String, Object> input = new HashMap<>(8);
    input.put("items", getNodeData().getItems());
    result.setInputs(input);
    return result;
  }

  /**
   * @param variable 当前值
   * @param operation 输入的操作符
   * @param value 输入值
   * @return 更新值
   */
  private Object handleItem(Segment variable, Operation operation, Object value) {
    // Each list operation copies the current list, so the stored value is always a fresh
    // ArrayList.
    switch (operation) {
    case OVER_WRITE:
      return value;

    case CLEAR:
      // Returns the type's empty value from VariableDefaults; for a type it does not map, such as
      // ARRAY_FILE, the result is null.
      return VariableDefaults.getEmptyValueForType(variable.getValueType());

    case APPEND:
      List<Object> appendList = new ArrayList<>((List<Object>) variable.getValue());
      appendList.add(value);
      return appendList;

    case EXTEND:
      List<Object> extendList = new ArrayList<>((List<Object>) variable.getValue());
      extendList.addAll((List<Object>) value);
      return extendList;

    case SET:
      return value;

    // Arithmetic always yields a Double; for example, NUMBER 3 with ADD 2 gives 5.0.
    case ADD:
      return ((Number) variable.getValue()).doubleValue() + ((Number) value).doubleValue();

    case SUBTRACT:
      return ((Number) variable.getValue()).doubleValue() - ((Number) value).doubleValue();

    case MULTIPLY:
      return ((Number) variable.getValue()).doubleValue() * ((Number) value).doubleValue();

    case DIVIDE:
      // A zero divisor does not reach here through _run, because isInputValueValid rejects it.
      return ((Number) variable.getValue()).doubleValue() / ((Number) value).doubleValue();

    case REMOVE_FIRST:
      List<Object> removeFirstList = new ArrayList<>((List<Object>) variable.getValue());
      // Removing from an empty list leaves it empty instead of throwing.
      if (!removeFirstList.isEmpty()) {
        removeFirstList.remove(0);
      }
      return removeFirstList;

    case REMOVE_LAST:
      List<Object> removeLastList = new ArrayList<>((List<Object>) variable.getValue());
      if (!removeLastList.isEmpty()) {
        removeLastList.remove(removeLastList.size() - 1);
      }
      return removeLastList;

    default:
      // Reached only for an Operation constant not listed above.
      throw new FlowEngineException("OperationNotSupportedError:" + operation + "," + variable.getValueType());
    }
  }
}
