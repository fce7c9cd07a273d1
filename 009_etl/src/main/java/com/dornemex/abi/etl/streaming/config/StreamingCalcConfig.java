/*
 * Settings for a calculated-field step: an ordered list of fields, empty at first, each with a
 * name, an expression that uses $-prefixed column references, and an optional target type.
 */
package com.dornemex.abi.etl.streaming.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculated field settings: each field is added to every row under its name.
 */
public class StreamingCalcConfig {

    /**
     * The list starts empty rather than null, so addCalculatedField works on a new instance. If
     * setCalculatedFields replaces it with null, a later add throws NullPointerException.
     */
    private List<CalculatedField> calculatedFields = new ArrayList<>();

    public List<CalculatedField> getCalculatedFields() {
        return calculatedFields;
    }

    public void setCalculatedFields(List<CalculatedField> calculatedFields) {
        this.calculatedFields = calculatedFields;
    }

    /**
     * Returning this allows the calls to be chained.
     */
    public StreamingCalcConfig addCalculatedField(CalculatedField field) {
        calculatedFields.add(field);
        return this;
    }

    /**
     * One field definition. The no-argument constructor leaves name, expression and type null for
     * the setters to fill; the other constructor stores all three unchecked.
     */
    public static class CalculatedField {
        private String name;
        /**
         * For example "$amount * 2" or "$first || $last".
         */
        private String expression;
        /**
         * Null keeps the computed value as it is.
         */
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
