/*
 * Jackson-bound description of one variable-assigner step. Which operations need a value, and how
 * the value is applied, is decided by the code that consumes these items.
 */
package com.dornemex.abi.ai.flowengine.nodes.variable_assignment;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One assignment: the target variable, the operation, and the value, which is a selector of
 * another variable for input_type "variable" and the value itself for "constant".
 */
public class VariableOperationItem {

  /**
   * Path of the variable to change, as node id followed by variable name segments.
   */
  @JsonProperty("variable_selector")
  private List<String> variableSelector;

  @JsonProperty("input_type")
  private InputType inputType;

  private Operation operation;

  /**
   * Typed Object because its form depends on input_type: a selector list for "variable", any JSON
   * value for "constant".
   */
  private Object value;

  public List<String> getVariableSelector() {
    return variableSelector;
  }

  public void setVariableSelector(List<String> variableSelector) {
    this.variableSelector = variableSelector;
  }

  public InputType getInputType() {
    return inputType;
  }

  public void setInputType(InputType inputType) {
    this.inputType = inputType;
  }

  public Operation getOperation() {
    return operation;
  }

  public void setOperation(Operation operation) {
    this.operation = operation;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }
}
