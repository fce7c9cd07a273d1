// Stand-in for the vector database's row filter (kd.ai.vdb): field equals a value, field in
// values, and all of several filters.
package kd.ai.vdb;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;

public class Filter {

    private enum Kind { EQUAL, IN, AND }

    private final Kind kind;
    private final String field;
    private final Object[] values;
    private final Filter[] filters;

    private Filter(Kind kind, String field, Object[] values, Filter[] filters) {
        this.kind = kind;
        this.field = field;
        this.values = values;
        this.filters = filters;
    }

    public static Filter equal(String field, Object value) {
        return new Filter(Kind.EQUAL, field, new Object[]{value}, null);
    }

    public static Filter in(String field, Object[] values) {
        return new Filter(Kind.IN, field, values.clone(), null);
    }

    public static Filter and(Filter... filters) {
        return new Filter(Kind.AND, null, null, filters.clone());
    }

    /**
     * @param fieldValues the value of a row's field, by field name
     */
    boolean matches(Function<String, Object> fieldValues) {
        if (kind == Kind.AND) {
            for (Filter filter : filters) {
                if (!filter.matches(fieldValues)) {
                    return false;
                }
            }
            return true;
        }
        Object actual = fieldValues.apply(field);
        for (Object value : values) {
            if (Objects.equals(actual, value)
                    || (actual != null && value != null && actual.toString().equals(value.toString()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return kind == Kind.AND ? "and" + Arrays.toString(filters) : field + " " + kind + " " + Arrays.toString(values);
    }
}
