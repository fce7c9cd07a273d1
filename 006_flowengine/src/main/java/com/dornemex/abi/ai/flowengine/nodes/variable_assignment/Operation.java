/*
 * Enum of assignment operations. Jackson maps each constant to and from its string form, which is
 * also what toString prints.
 */
package com.dornemex.abi.ai.flowengine.nodes.variable_assignment;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Operations of the variable assigner, read from and written as their "operation" strings.
 */
public enum Operation {
  OVER_WRITE("over-write"),
  CLEAR("clear"),
  APPEND("append"),
  EXTEND("extend"),
  SET("set"),
  ADD("+="),
  SUBTRACT("-="),
  MULTIPLY("*="),
  DIVIDE("/="),
  REMOVE_FIRST("remove-first"),
  REMOVE_LAST("remove-last");

  private final String value;

  Operation(String value) {
    this.value = value;
  }

  @JsonValue
  public String getValue() {
    return value;
  }

  /**
   * Returns the config string rather than the constant name, so ADD prints as "+=".
   */
  @Override
  public String toString() {
    return value;
  }
}
