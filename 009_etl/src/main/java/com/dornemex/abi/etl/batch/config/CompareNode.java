/*
 * A leaf condition of field, operator and value. Field and operator are required, and value may be
 * null. It is immutable, visitors receive it through visitCompare, and it prints as
 * space-separated text.
 */
package com.dornemex.abi.etl.batch.config;

import java.util.Objects;

/**
 * 比较节点（叶子节点）
 * <p>
 * 表示一个字段的比较操作，如 column = 'value' 或 column > 100。
 * </p>
 */
public final class CompareNode extends FilterNode {

    private final String field;
    private final String operator;
    private final Object value;

    public CompareNode(String field, String operator, Object value) {
        this.field = Objects.requireNonNull(field, "field 不能为 null");
        this.operator = Objects.requireNonNull(operator, "operator 不能为 null");
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public <T> T accept(FilterNodeVisitor<T> visitor) {
        return visitor.visitCompare(this);
    }

    @Override
    public String toExpression() {
        // A null value drops the third part. For example, ("x", "IS NULL", null) prints "x IS
        // NULL". Other values print through toString with no quoting, so "ACTIVE" prints as status
        // = ACTIVE.
        if (value == null) {
            return field + " " + operator;
        }
        return field + " " + operator + " " + value;
    }
}
