/*
 * Holds the ordered list of calculated fields for one step. The list is never null: both the
 * constructor and the setter replace a null argument with an empty list, so callers can iterate
 * without checking.
 */
package com.dornemex.abi.etl.batch.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 计算字段配置
 * 在输入表上按表达式追加新列，同一配置中的字段按顺序计算
 */
public class CalculatedFieldConfig {

    /**
     * 计算字段列表
     */
    private List<CalculatedField> calculatedFields = new ArrayList<>();

    public CalculatedFieldConfig() {
    }

    public CalculatedFieldConfig(List<CalculatedField> calculatedFields) {
        // Goes through the setter so that a null argument also ends up as an empty list.
        setCalculatedFields(calculatedFields);
    }

    public List<CalculatedField> getCalculatedFields() {
        return calculatedFields;
    }

    public void setCalculatedFields(List<CalculatedField> calculatedFields) {
        this.calculatedFields = calculatedFields != null ? calculatedFields : new ArrayList<>();
    }

    /**
     * 计算字段：输出列名、表达式（字段以 [名称] 引用）、数据类型持久化名
     */
    public static class CalculatedField {
        /**
         * The entry has no null guard: name, expression and dataType stay null until they are set,
         * and nothing here checks them.
         */
        private String name;
        private String expression;
        private String dataType;

        public CalculatedField() {
        }

        public CalculatedField(String name, String expression, String dataType) {
            this.name = name;
            this.expression = expression;
            this.dataType = dataType;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getExpression() {
            return expression;
        }

        public void setExpression(String expression) {
            this.expression = expression;
        }

        public String getDataType() {
            return dataType;
        }

        public void setDataType(String dataType) {
            this.dataType = dataType;
        }
    }
}
