/*
 * Renders a single-value condition as the field name, the operator given to the constructor and
 * one ? placeholder, for example "FTYPE = ?".
 */
package com.dornemex.abi.util.sqlcondition;

public class SqlConditionBuilder implements ISqlConditionBuilder {
    private String condition;

    public SqlConditionBuilder() {
    }

    public SqlConditionBuilder(String condition) {
        this.condition = condition;
    }

    @Override
    public String build(String fieldName) {
        StringBuilder sb = new StringBuilder();
        sb.append(fieldName).append(' ').append(condition).append(" ?");
        return sb.toString();
    }


}
