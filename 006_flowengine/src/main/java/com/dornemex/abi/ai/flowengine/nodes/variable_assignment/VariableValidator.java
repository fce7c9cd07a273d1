package com.dornemex.abi.ai.flowengine.nodes.variable_assignment;

import com.dornemex.abi.ai.flowengine.variable.segment.SegmentType;

import java.util.List;
import java.util.Map;

/**
 * The assigner runs these checks in order: operation against type, then input kind against
 * operation, then value against type.
 */
public class VariableValidator {

  /**
   * Check if the operation is supported by the variable type.
   *
   * @param variableType   variable type
   * @param operation operation
   * @return Is the operation supported
   */
  public static boolean isOperationSupported(SegmentType variableType, Operation operation) {
    switch (operation) {
      case OVER_WRITE:
      case CLEAR:
        return true;
      case SET:
        // SET applies only to OBJECT, STRING and NUMBER variables.
        return variableType == SegmentType.OBJECT || variableType == SegmentType.STRING || variableType == SegmentType.NUMBER;
      case ADD:
      case SUBTRACT:
      case MULTIPLY:
      case DIVIDE:
        return variableType == SegmentType.NUMBER;
      case APPEND:
      case EXTEND:
      case REMOVE_FIRST:
      case REMOVE_LAST:
        // ARRAY_FILE passes here, but isInputValueValid accepts it only for CLEAR, REMOVE_FIRST
        // and REMOVE_LAST.
        return variableType == SegmentType.ARRAY_ANY || variableType == SegmentType.ARRAY_OBJECT ||
            variableType == SegmentType.ARRAY_STRING || variableType == SegmentType.ARRAY_NUMBER ||
            variableType == SegmentType.ARRAY_FILE;
      default:
        return false;
    }
  }

  /**
   * Check if the variable assignment type is supported.
   *
   * @param operation operation
   * @return Whether the variable assignment type is supported or not
   */
  public static boolean isVariableInputSupported(Operation operation) {
    // Arithmetic and SET require constant input. Every other operation, including OVER_WRITE,
    // accepts a variable selector.
    return operation != Operation.SET && operation != Operation.ADD &&
        operation != Operation.SUBTRACT && operation != Operation.MULTIPLY &&
        operation != Operation.DIVIDE;
  }

  /**
   * Check if the constant assignment type is supported.
   *
   * @param variableType  variable type
   * @param operation operation
   * @return Whether the constant assignment type is supported
   */
  public static boolean isConstantInputSupported(SegmentType variableType, Operation operation) {
    // Array types accept no constant input at all, so array operations always take their value
    // from another variable.
    switch (variableType) {
      case STRING:
      case OBJECT:
        return operation == Operation.OVER_WRITE || operation == Operation.SET;
      case NUMBER:
        return operation == Operation.OVER_WRITE || operation == Operation.SET ||
            operation == Operation.ADD || operation == Operation.SUBTRACT ||
            operation == Operation.MULTIPLY || operation == Operation.DIVIDE;
      default:
        return false;
    }
  }

  /**
   * Check if the corresponding operation is valid
   *
   * @param variableType   variable type
   * @param operation      operation
   * @param value          value to check
   * @return Whether the value is valid for the operation
   */
  public static boolean isInputValueValid(SegmentType variableType, Operation operation, Object value) {
    // These operations ignore the value, so anything, including null, passes.
    if (operation == Operation.CLEAR || operation == Operation.REMOVE_FIRST || operation == Operation.REMOVE_LAST) {
      return true;
    }
    switch (variableType) {
      case STRING:
        return value instanceof String;
      case OBJECT:
        return value instanceof Map;
      case NUMBER:
        // Only Integer, Double and Float pass. Long or BigDecimal values are rejected even though
        // handleItem would accept any Number.
        if (value instanceof Integer || value instanceof Double || value instanceof Float) {
          // Division by zero is rejected here, so the DIVIDE branch never receives 0.
          if (operation == Operation.DIVIDE && ((Number) value).doubleValue() == 0) {
            return false;
          }
          return true;
        }
        return false;
      case ARRAY_ANY:
        // APPEND takes a single element, while EXTEND and OVER_WRITE take a whole list. Any other
        // operation on an array falls through to false.
        if (operation == Operation.APPEND) {
          return value instanceof String || value instanceof Number || value instanceof Map;
        } else if (operation == Operation.EXTEND || operation == Operation.OVER_WRITE) {
          return isListOfValidTypes(value, String.class, Number.class, Map.class);
        }
        break;
      case ARRAY_STRING:
        if (operation == Operation.APPEND) {
          return value instanceof String;
        } else if (operation == Operation.EXTEND || operation == Operation.OVER_WRITE) {
          return isListOfValidTypes(value, String.class);
        }
        break;
      case ARRAY_NUMBER:
        if (operation == Operation.APPEND) {
          return value instanceof Number;
        } else if (operation == Operation.EXTEND || operation == Operation.OVER_WRITE) {
          return isListOfValidTypes(value, Number.class);
        }
        break;
      case ARRAY_OBJECT:
        if (operation == Operation.APPEND) {
          return value instanceof Map;
        } else if (operation == Operation.EXTEND || operation == Operation.OVER_WRITE) {
          return isListOfValidTypes(value, Map.class);
        }
        break;
      default:
        return false;
    }
    return false;
  }

  /**
   * Returns true for an empty list. A null element fails, since isInstance(null) is false.
   */
  private static boolean isListOfValidTypes(Object value, Class<?>... validTypes) {
    if (!(value instanceof List)) {
      return false;
    }

    List<?> list = (List<?>) value;
    for (Object element : list) {
      boolean isValid = false;
      for (Class<?> type : validTypes) {
        if (type.isInstance(element)) {
          isValid = true;
          break;
        }
      }
      if (!isValid) {
        return false;
      }
    }

    return true;
  }
}
