/*
 * Evaluates a list of conditions against a variable pool and combines them with "and" or "or".
 * processConditions looks up each selector, resolves template strings in expected values and calls
 * evaluateCondition, which dispatches on the operator string to one assertion helper. It stops at
 * the first result that decides the outcome and returns a ConditionResult holding the
 * per-condition booleans, a record of the compared values and the combined verdict. Type
 * mismatches and unknown operators raise IllegalArgumentException, and numeric operands that fail
 * to parse raise NumberFormatException.
 */
package com.dornemex.abi.ai.flowengine.condition;

import com.dornemex.abi.ai.flowengine.variable.VariablePool;
import com.dornemex.abi.ai.flowengine.variable.segment.Segment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConditionProcessor {
    private static final Logger logger = LoggerFactory.getLogger(ConditionProcessor.class);

    /**
     * "and" stops at the first false and "or" at the first true. Any other operator string, null
     * included, never short-circuits and is combined with anyMatch. Example with "and" and results
     * true, false, true: the loop returns after the second, groupResults is [true, false], and the
     * third condition is never looked up. An empty list gives true for "and" and false for "or".
     */
    public ConditionResult processConditions(VariablePool variablePool, List<Condition> conditions, String operator) {
        List<Map<String, Object>> inputConditions = new ArrayList<>();
        List<Boolean> groupResults = new ArrayList<>(8); // 预估大小，减少扩容
        for (Condition condition : conditions) {
            Segment variable = variablePool.get(condition.getVariableSelector());
            // A missing variable is only logged, and evaluation continues with a null actual
            // value. Each helper treats null its own way: contains gives false, while not contains
            // gives true.
            if (variable == null) {
                logger.warn("Variable " + condition.getVariableSelector() + " not found");

            }
            boolean result;
            // The exists and not exists checks compare against null and are not added to
            // inputConditions. So inputConditions can be shorter than groupResults, and their
            // indexes need not line up. A null operator misses this list and reaches the switch in
            // evaluateCondition, which throws NullPointerException on a null string.
            if (Arrays.asList("exists", "not exists").contains(condition.getComparisonOperator())) {
                result = evaluateCondition(variable != null ? variable.getValue() : null,
                        condition.getComparisonOperator(), null);
            } else {
                Object actualValue = variable != null ? variable.getValue() : null;
                Object expectedValue = condition.getValue();
                // Only String expected values go through convertTemplate. Lists and numbers from
                // the condition are compared unchanged.
                if (expectedValue instanceof String) {
                    expectedValue = variablePool.convertTemplate((String) expectedValue);
                }
                Map<String, Object> inputCondition = new HashMap<>();
                inputCondition.put("actual_value", actualValue);
                inputCondition.put("expected_value", expectedValue);
                inputCondition.put("comparison_operator", condition.getComparisonOperator());
                inputConditions.add(inputCondition);
                result = evaluateCondition(actualValue, condition.getComparisonOperator(), expectedValue);
            }
            groupResults.add(result);
            // On a short-circuit, the triggering result is itself the final verdict: false for
            // "and", true for "or".
            if (("and".equals(operator) && !result) || ("or".equals(operator) && result)) {
                boolean finalResult = result;
                return new ConditionResult(inputConditions, groupResults, finalResult);
            }

        }
        // Reaching this line means no short-circuit happened, so the result is always true for
        // "and" and always false for "or". Only other operator strings actually depend on the
        // stream.
        boolean finalResult = "and".equals(operator) ?
                groupResults.stream().allMatch(b -> b) :
                groupResults.stream().anyMatch(b -> b);

        return new ConditionResult(inputConditions, groupResults, finalResult);
    }


    /**
     * Operator strings must match exactly, including spaces and case, so "start with" works but
     * "starts with" does not. Anything unmatched throws IllegalArgumentException.
     */
    private boolean evaluateCondition(Object value, String operator, Object expected) {
        switch (operator) {
            case "contains":
                return assertContains(value, expected);
            case "not contains":
                return assertNotContains(value, expected);
            case "start with":
                return assertStartWith(value, expected);
            case "end with":
                return assertEndWith(value, expected);
            case "is":
                return assertIs(value, expected);
            case "is not":
                return assertIsNot(value, expected);
            case "empty":
                return assertEmpty(value);
            case "not empty":
                return assertNotEmpty(value);
            case "=":
                return assertEqual(value, expected);
            case "\u2260":
                return assertNotEqual(value, expected);
            case ">":
                return assertGreaterThan(value, expected);
            case "<":
                return assertLessThan(value, expected);
            case "\u2265":
                return assertGreaterThanOrEqual(value, expected);
            case "\u2264":
                return assertLessThanOrEqual(value, expected);
            case "null":
                return assertNull(value);
            case "not null":
                return assertNotNull(value);
            case "in":
                return assertIn(value, expected);
            case "not in":
                return assertNotIn(value, expected);
            case "all of":
                return assertAllOf(value, expected);
            case "exists":
                return assertExists(value);
            case "not exists":
                return assertNotExists(value);
            default:
                throw new IllegalArgumentException("Unsupported operator: " + operator);
        }
    }

    // String and Array Assertions
    private boolean assertContains(Object value, Object expected) {
        // A null actual gives false here. A String actual matches any substring equal to
        // expected.toString(), so expected 5 against "a5b" is true. A List actual uses equals, so
        // Integer 5 is not found in a list holding "5". A null expected against a String actual
        // throws NullPointerException.
        if (value == null) {
            return false;
        }
        if (!(value instanceof String) && !(value instanceof List)) {
            throw new IllegalArgumentException("Invalid actual value type: string or array");
        }
        if (value instanceof String) {
            return ((String) value).contains(expected.toString());
        }
        return ((List<?>) value).contains(expected);
    }

    /**
     * A null actual counts as not containing. Otherwise this negates the same checks as
     * assertContains.
     */
    private boolean assertNotContains(Object value, Object expected) {
        if (value == null) {
            return true;
        }
        if (!(value instanceof String) && !(value instanceof List)) {
            throw new IllegalArgumentException("Invalid actual value type: string or array");
        }
        if (value instanceof String) {
            return !((String) value).contains(expected.toString());
        }
        return !((List<?>) value).contains(expected);
    }

    private boolean assertStartWith(Object value, Object expected) {
        if (value == null) {
            return false;
        }
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("Invalid actual value type: string");
        }
        // The expected value is turned into text first, so a numeric expected 12 checks for the
        // prefix "12".
        return ((String) value).startsWith(expected.toString());
    }

    private boolean assertEndWith(Object value, Object expected) {
        if (value == null) {
            return false;
        }
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("Invalid actual value type: string");
        }
        return ((String) value).endsWith(expected.toString());
    }

    /**
     * Uses exact String equality via equals, so an expected value that is not a String, such as a
     * number, never matches. A null actual returns false here and in assertIsNot alike, so "is"
     * and "is not" can both be false for the same missing variable.
     */
    private boolean assertIs(Object value, Object expected) {
        if (value == null) {
            return false;
        }
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("Invalid actual value type: string");
        }
        return value.equals(expected);
    }

    private boolean assertIsNot(Object value, Object expected) {
        if (value == null) {
            return false;
        }
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("Invalid actual value type: string");
        }
        return !value.equals(expected);
    }

    /**
     * Only null, String and Collection can count as empty; a Map or a number never does. No
     * trimming happens, so " " is not empty.
     */
    private boolean assertEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return false;
    }

    private boolean assertNotEmpty(Object value) {
        return !assertEmpty(value);
    }

    // Numeric Assertions
    private boolean assertEqual(Object value, Object expected) {
        // An Integer actual needs an expected value that parses as int, so "3.0" against 3 throws
        // NumberFormatException. Any other Number is converted to double and compared with the parsed
        // double.
        if (value == null) {
            return false;
        }
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("Invalid actual value type: number");
        }
        if (value instanceof Integer) {
            return ((Integer) value).equals(Integer.parseInt(expected.toString()));
        }
        return Double.valueOf(((Number) value).doubleValue()).equals(Double.parseDouble(expected.toString()));
    }

    /**
     * For a null actual, assertEqual gives false, so this gives true. Type errors and parse
     * failures still propagate.
     */
    private boolean assertNotEqual(Object value, Object expected) {
        return !assertEqual(value, expected);
    }

    private boolean assertGreaterThan(Object value, Object expected) {
        if (value == null) {
            return false;
        }
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("Invalid actual value type: number");
        }
        // Integer actuals use int parsing and other Numbers use double parsing. Example: Long 7
        // against "6.5" compares 7.0 > 6.5 and is true, while Integer 7 against "6.5" throws
        // NumberFormatException.
        if (value instanceof Integer) {
            return ((Integer) value) > Integer.parseInt(expected.toString());
        }
        return ((Number) value).doubleValue() > Double.parseDouble(expected.toString());
    }

    private boolean assertLessThan(Object value, Object expected) {
        if (value == null) {
            return false;
        }
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("Invalid actual value type: number");
        }
        if (value instanceof Integer) {
            return ((Integer) value) < Integer.parseInt(expected.toString());
        }
        return ((Number) value).doubleValue() < Double.parseDouble(expected.toString());
    }

    private boolean assertGreaterThanOrEqual(Object value, Object expected) {
        if (value == null) {
            return false;
        }
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("Invalid actual value type: number");
        }
        if (value instanceof Integer) {
            return ((Integer) value) >= Integer.parseInt(expected.toString());
        }
        return ((Number) value).doubleValue() >= Double.parseDouble(expected.toString());
    }

    private boolean assertLessThanOrEqual(Object value, Object expected) {
        if (value == null) {
            return false;
        }
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("Invalid actual value type: number");
        }
        if (value instanceof Integer) {
            return ((Integer) value) <= Integer.parseInt(expected.toString());
        }
        return ((Number) value).doubleValue() <= Double.parseDouble(expected.toString());
    }

    // Null Assertions
    private boolean assertNull(Object value) {
        return value == null;
    }

    private boolean assertNotNull(Object value) {
        return value != null;
    }

    // Complex Assertions
    private boolean assertIn(Object value, Object expected) {
        // The null check comes before the type check, so a null actual returns false even when
        // expected is not a List. Membership uses List.contains and therefore equals, so types
        // must match: Integer 1 is not in a list holding Long 1 or "1".
        if (value == null) {
            return false;
        }
        if (!(expected instanceof List)) {
            throw new IllegalArgumentException("Invalid expected value type: array");
        }
        return ((List<?>) expected).contains(value);
    }

    /**
     * A null actual gives true, the negation of assertIn's false.
     */
    private boolean assertNotIn(Object value, Object expected) {
        return !assertIn(value, expected);
    }

    /**
     * Both sides must be lists. The result is true when every expected element occurs in the
     * actual list, so an empty expected list always passes, and duplicates in expected need only
     * one match.
     */
    private boolean assertAllOf(Object value, Object expected) {
        if (value == null) {
            return false;
        }
        if (!(expected instanceof List)) {
            throw new IllegalArgumentException("Invalid expected value type: array");
        }
        if (!(value instanceof List)) {
            throw new IllegalArgumentException("Invalid actual value type: array");
        }
        return ((List<?>) value).containsAll((List<?>) expected);
    }

    private boolean assertExists(Object value) {
        return value != null;
    }

    private boolean assertNotExists(Object value) {
        return value == null;
    }
}
