/*
 * Converts between raw values, segments and named variables. The two public mapping builders check
 * for a name, build a two-element selector of a fixed node id and that name, and hand off to
 * buildVariableFromMapping. That method picks a Variable subclass from the declared value type and
 * the value's Java type, then enforces a size cap. buildSegment infers a segment from a plain Java
 * value, recursing into lists. segmentToVariable wraps a segment in the Variable subclass
 * registered for its exact class in SEGMENT_TO_VARIABLE_MAP.
 */
package com.dornemex.abi.ai.flowengine.variable;

import com.dornemex.abi.ai.flowengine.exception.FlowEngineException;
import com.dornemex.abi.ai.flowengine.variable.segment.ArrayAnySegment;
import com.dornemex.abi.ai.flowengine.variable.segment.ArrayNumberSegment;
import com.dornemex.abi.ai.flowengine.variable.segment.ArrayObjectSegment;
import com.dornemex.abi.ai.flowengine.variable.segment.ArrayStringSegment;
import com.dornemex.abi.ai.flowengine.variable.segment.BigDecimalSegment;
import com.dornemex.abi.ai.flowengine.variable.segment.BigDecimalVariable;
import com.dornemex.abi.ai.flowengine.variable.segment.DoubleSegment;
import com.dornemex.abi.ai.flowengine.variable.segment.FloatSegment;
import com.dornemex.abi.ai.flowengine.variable.segment.IntegerSegment;
import com.dornemex.abi.ai.flowengine.variable.segment.LongSegment;
import com.dornemex.abi.ai.flowengine.variable.segment.NoneSegment;
import com.dornemex.abi.ai.flowengine.variable.segment.ObjectSegment;
import com.dornemex.abi.ai.flowengine.variable.segment.Segment;
import com.dornemex.abi.ai.flowengine.variable.segment.SegmentType;
import com.dornemex.abi.ai.flowengine.variable.segment.StringSegment;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class VariableFactory {

    /**
     * First selector element for variables built by buildConversationVariableFromMapping.
     */
    private static final String CONVERSATION_VARIABLE_NODE_ID = "conversation";

    /**
     * First selector element for variables built by buildEnvironmentVariableFromMapping.
     */
    private static final String ENVIRONMENT_VARIABLE_NODE_ID = "environment";

    /**
     * 1024 * 1024 * 1 = 1,048,576; a variable whose getSize() is larger is rejected, while exactly
     * this size passes.
     */
    private static final long MAX_VARIABLE_SIZE = 1024 * 1024 * 1;

    /**
     * Keys are exact runtime classes, so a subclass of a listed segment is not found. Double-brace
     * initialisation makes this an anonymous HashMap subclass. segmentToVariable uses the values
     * only as class tokens, compared by identity.
     */
    private static final Map<Class<? extends Segment>, Class<? extends Variable>> SEGMENT_TO_VARIABLE_MAP = new HashMap<Class<? extends Segment>, Class<? extends Variable>>() {
        {
            put(StringSegment.class, StringVariable.class);
            put(IntegerSegment.class, IntegerVariable.class);
            put(LongSegment.class, LongVariable.class);
            put(FloatSegment.class, FloatVariable.class);
            put(DoubleSegment.class, DoubleVariable.class);
            put(ObjectSegment.class, ObjectVariable.class);
            put(ArrayStringSegment.class, ArrayStringVariable.class);
            put(ArrayNumberSegment.class, ArrayNumberVariable.class);
            put(ArrayObjectSegment.class, ArrayObjectVariable.class);
            put(ArrayAnySegment.class, ArrayAnyVariable.class);
            put(NoneSegment.class, NoneVariable.class);
            put(BigDecimalSegment.class, BigDecimalVariable.class);
        }
    };

    /**
     * The selector becomes the conversation id followed by the name, e.g. name "topic" gives
     * ["conversation", "topic"]. A name that is present but not a String throws ClassCastException
     * at the cast.
     */
    public static Variable buildConversationVariableFromMapping(Map<String, Object> mapping) throws VariableError {
        if (!mapping.containsKey("name")) {
            throw new VariableError("missing name");
        }
        List<String> selector = Arrays.asList(CONVERSATION_VARIABLE_NODE_ID, (String) mapping.get("name"));
        return buildVariableFromMapping(mapping, selector);
    }

    /**
     * Same checks as the conversation builder, but the selector starts with "environment", e.g.
     * ["environment", "topic"].
     */
    public static Variable buildEnvironmentVariableFromMapping(Map<String, Object> mapping) throws VariableError {
        if (!mapping.containsKey("name")) {
            throw new VariableError("missing name");
        }
        List<String> selector = Arrays.asList(ENVIRONMENT_VARIABLE_NODE_ID, (String) mapping.get("name"));
        return buildVariableFromMapping(mapping, selector);
    }

    /**
     * Needs a value type under value_type or valueType, plus a value key; the key may map to null.
     * The name is read from the mapping again, and description becomes an empty string only when
     * its key is absent.
     */
    private static Variable buildVariableFromMapping(Map<String, Object> mapping, List<String> selector) throws VariableError {
        if (!mapping.containsKey("valueType") && !mapping.containsKey("value_type")) {
            throw new VariableError("missing value type");
        }
        if (!mapping.containsKey("value")) {
            throw new VariableError("missing value");
        }
        // When both keys are present, value_type wins over valueType.
        String valueType = mapping.containsKey("value_type") ? (String) mapping.get("value_type") : (String) mapping.get("valueType");
        Object value = mapping.get("value");

        Variable variable;
        // A null type string makes the String switch throw NullPointerException before any case is
        // tried.
        switch (valueType) {
            case "string":
                // There is no instanceof check here, so a non-String value throws
                // ClassCastException instead of VariableError, while a null value passes.
                variable = new StringVariable((String) value, (String) mapping.get("name"), (String) mapping.getOrDefault("description", ""), selector);
                break;
            case "number":
                // Boxed types are tried in the order Integer, Long, Float, Double. Any other
                // Number, such as BigDecimal or BigInteger, and a null value end in VariableError.
                // Jackson's default Map parsing gives Integer for 42 and Double for 4.2, so both
                // are accepted.
                if (value instanceof Integer) {
                    variable = new IntegerVariable((Integer) value, (String) mapping.get("name"), (String) mapping.getOrDefault("description", ""), selector);
                } else if (value instanceof Long) {
                    variable = new LongVariable((Long) value, (String) mapping.get("name"), (String) mapping.getOrDefault("description", ""), selector);
                } else if (value instanceof Float) {
                    variable = new FloatVariable((Float) value, (String) mapping.get("name"), (String) mapping.getOrDefault("description", ""), selector);
                } else if (value instanceof Double) {
                    variable = new DoubleVariable((Double) value, (String) mapping.get("name"), (String) mapping.getOrDefault("description", ""), selector);
                } else {
                    throw new VariableError("invalid number value " + value);
                }
                break;
            case "object":
                // Only the outer type is checked; the keys and values inside the map are cast
                // without checks.
                if (value instanceof Map) {
                    variable = new ObjectVariable((Map<String, Object>) value, (String) mapping.get("name"), (String) mapping.getOrDefault("description", ""), selector);
                } else {
                    throw new VariableError("invalid object value " + value);
                }
                break;
            case "array[string]":
                // Element types are not checked; because of erasure, a list of numbers passes here
                // and fails only where an element is later used as a String.
                if (value instanceof List) {
                    variable = new ArrayStringVariable((List<String>) value, (String) mapping.get("name"), (String) mapping.getOrDefault("description", ""), selector);
                } else {
                    throw new VariableError("invalid array value " + value);
                }
                break;
            case "array[number]":
                // As with array[string], only the List type is checked; the elements are not
                // checked to be Numbers.
                if (value instanceof List) {
                    variable = new ArrayNumberVariable((List<Number>) value, (String) mapping.get("name"), (String) mapping.getOrDefault("description", ""), selector);
                } else {
                    throw new VariableError("invalid array value " + value);
                }
                break;
            case "array[object]":
                // Only the List type is checked; the elements are not checked to be Maps.
                if (value instanceof List) {
                    variable = new ArrayObjectVariable((List<Map<String, Object>>) value, (String) mapping.get("name"), (String) mapping.getOrDefault("description", ""), selector);
                } else {
                    throw new VariableError("invalid array value " + value);
                }
                break;
            default:
                // Other types, including array[any] and none, are refused here, even though
                // buildSegment and segmentToVariable produce them.
                throw new VariableError("not supported value type " + valueType);
        }

        // The check runs after construction, so an oversized value is fully wrapped before being
        // rejected.
        if (variable.getSize() > MAX_VARIABLE_SIZE) {
            throw new VariableError("variable size " + variable.getSize() + " exceeds limit " + MAX_VARIABLE_SIZE);
        }

        return variable;
    }

    /**
     * Tests the value with instanceof in a fixed order. null gives NoneSegment, and a type that
     * none of the tests matches, e.g. a Character, falls through to the final VariableError.
     */
    public static Segment buildSegment(Object value) throws VariableError {
        if (value == null) {
            return new NoneSegment();
        }
        if (value instanceof String) {
            return new StringSegment((String) value);
        }
        if (value instanceof Integer) {
            return new IntegerSegment((Integer) value);
        }
        if (value instanceof Long) {
            return new LongSegment((Long) value);
        }
        if (value instanceof Float) {
            return new FloatSegment((Float) value);
        }
        if (value instanceof Double) {
            return new DoubleSegment((Double) value);
        }
        if (value instanceof BigDecimal) {
            return new BigDecimalSegment((BigDecimal) value);
        }
        // Any Map is accepted; its keys are cast to String without checks.
        if (value instanceof Map) {
            return new ObjectSegment((Map<String, Object>) value);
        }
        // booleans are stored as 1 / 0
        if (value instanceof Boolean) {
            return new IntegerSegment(((Boolean) value) ? 1 : 0);
        }
        if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            // An empty list has no element types to compare, so it always becomes ArrayAnySegment.
            if (list.isEmpty()) {
                return new ArrayAnySegment((List<Object>) value);
            }
            // a typed array segment only when all elements share one segment type
            Set<SegmentType> types = list.stream().map(VariableFactory::buildSegment).map(Segment::getValueType).collect(Collectors.toSet());
            // Each element is converted recursively before the check, so an unsupported element
            // anywhere in the list throws VariableError. If three elements report two different
            // segment types, the set has size 2 and the result is ArrayAnySegment.
            if (types.size() != 1) {
                return new ArrayAnySegment(list);
            } else {
                // A single type outside the four cases below leaves the switch without returning
                // and ends in the final VariableError.
                SegmentType type = types.iterator().next();
                switch (type) {
                    case STRING:
                        return new ArrayStringSegment((List<String>) value);
                    case NUMBER:
                        // The list is rebuilt from each element's segment value rather than cast,
                        // so every element is converted a second time here.
                        return new ArrayNumberSegment(list.stream().map(e -> (Number) buildSegment(e).getValue()).collect(Collectors.toList()));
                    case OBJECT:
                        return new ArrayObjectSegment((List<Map<String, Object>>) value);
                    case NONE:
                        // Elements whose segments all report NONE, such as a list of nulls, give
                        // ArrayAnySegment rather than a typed array.
                        return new ArrayAnySegment(list);
                }
            }
        }
        // Reached for unsupported non-list values and for lists whose single element type has no
        // case above.
        throw new VariableError("not supported value " + value);
    }

    /**
     * A segment that is already a Variable is returned as it is, and the selector, id, name and
     * description are ignored. Any other segment is wrapped in a new Variable of the registered
     * class.
     */
    public static Variable segmentToVariable(Segment segment, List<String> selector, String id, String name, String description) throws FlowEngineException {
        if (segment instanceof Variable) {
            return (Variable) segment;
        }
        // When name is null, the last selector element is used, which needs a non-empty selector;
        // a null description becomes an empty string.
        String varName = name != null ? name : selector.get(selector.size() - 1);
        String varId = id != null ? id : UUID.randomUUID().toString();
        String varDescription = description != null ? description : "";
        // The lookup uses the exact class, so a subclass of a listed segment fails here with
        // FlowEngineException.
        Class<? extends Variable> variableClass = SEGMENT_TO_VARIABLE_MAP.get(segment.getClass());
        if (variableClass == null) {
            throw new FlowEngineException("not supported segment type " + segment.getClass());
        }
        // The if chain has to cover every value in SEGMENT_TO_VARIABLE_MAP; a class added to the
        // map without a branch reaches the exception at the end.
        try {
            if (variableClass == StringVariable.class) {
                return new StringVariable((String) segment.getValue(), varName, varDescription, selector);
            }
            if (variableClass == IntegerVariable.class) {
                return new IntegerVariable((Integer) segment.getValue(), varName, varDescription, selector);
            }
            if (variableClass == LongVariable.class) {
                return new LongVariable((Long) segment.getValue(), varName, varDescription, selector);
            }
            if (variableClass == DoubleVariable.class) {
                return new DoubleVariable((Double) segment.getValue(), varName, varDescription, selector);
            }
            if (variableClass == FloatVariable.class) {
                return new FloatVariable((Float) segment.getValue(), varName, varDescription, selector);
            }
            if (variableClass == ObjectVariable.class) {
                return new ObjectVariable((Map<String, Object>) segment.getValue(), varName, varDescription, selector);
            }
            if (variableClass == ArrayStringVariable.class) {
                return new ArrayStringVariable((List<String>) segment.getValue(), varName, varDescription, selector);
            }
            if (variableClass == ArrayNumberVariable.class) {
                return new ArrayNumberVariable((List<Number>) segment.getValue(), varName, varDescription, selector);
            }
            if (variableClass == ArrayObjectVariable.class) {
                return new ArrayObjectVariable((List<Map<String, Object>>) segment.getValue(), varName, varDescription, selector);
            }
            if (variableClass == ArrayAnyVariable.class) {
                return new ArrayAnyVariable((List<Object>) segment.getValue(), varName, varDescription, selector);
            }
            if (variableClass == NoneVariable.class) {
                // NoneVariable takes no value, so the segment's value is dropped.
                return new NoneVariable(varName, varDescription, selector);
            }
            if (variableClass == BigDecimalVariable.class) {
                return new BigDecimalVariable((BigDecimal) segment.getValue(), varName, varDescription, selector);
            }
            throw new FlowEngineException("not supported segment type " + segment.getClass());
        } catch (ClassCastException e) {
            throw new FlowEngineException("type mismatch for segment " + segment.getClass());
        }
    }

}
