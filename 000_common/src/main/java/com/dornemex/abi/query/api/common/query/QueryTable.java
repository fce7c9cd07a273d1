/*
 * Holds one table of a query plan and its fields, keyed by field name and kept in insertion order.
 * Equality and hash depend only on the table name, so two instances with the same name are equal
 * whatever fields they hold. Fields can therefore be added after a table is placed in a set or map
 * without changing its hash.
 */
package com.dornemex.abi.query.api.common.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 查询计划中的一张表及其字段；字段按名称（"表.字段"）查找。两张同名的表视为相同。
 */
public class QueryTable {

    private final String name;

    /**
     * A LinkedHashMap keeps the order in which fields were first added; replacing a field under an
     * existing name keeps its original position.
     */
    private final Map<String, AbstractQueryField> fields = new LinkedHashMap<>();

    public QueryTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * 同名的字段被替换
     */
    public void addField(AbstractQueryField field) {
        fields.put(field.getName(), field);
    }

    /**
     * 按名称找字段，没有则为 null
     */
    public AbstractQueryField getField(String fieldName) {
        return fields.get(fieldName);
    }

    public List<AbstractQueryField> getFields() {
        // Returns a new list on each call, so callers may change it without touching the table;
        // the field objects themselves are shared.
        return new ArrayList<>(fields.values());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof QueryTable)) {
            return false;
        }
        // Objects.equals treats two null names as equal.
        return Objects.equals(name, ((QueryTable) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
