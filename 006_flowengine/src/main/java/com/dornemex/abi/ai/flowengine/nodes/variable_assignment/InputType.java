/*
 * Names where an assignment's input comes from: a variable selector to look up, or a constant
 * value. Each constant serializes to its lowercase string through the JsonValue getter.
 */
package com.dornemex.abi.ai.flowengine.nodes.variable_assignment;

import com.fasterxml.jackson.annotation.JsonValue;

public enum InputType {
  /**
   * input type: input a variable
   */
  VARIABLE("variable"),

  /**
   * input type: input parameters and constants
   */
  CONSTANT("constant");

  private final String value;

  InputType(String value) {
    this.value = value;
  }

  @JsonValue
  public String getValue() {
    return value;
  }

  /**
   * Matches the exact serialized string; any other value, including null, throws
   * IllegalArgumentException.
   */
  public static InputType fromValue(String value) {
    for (InputType inputType : InputType.values()) {
      if (inputType.value.equals(value)) {
        return inputType;
      }
    }
    throw new IllegalArgumentException("Unknown InputType value: " + value);
  }
}
