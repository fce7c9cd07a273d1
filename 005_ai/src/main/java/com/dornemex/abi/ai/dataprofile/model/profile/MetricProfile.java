/*
 * Describes how a computed field is defined: its formula, business description, number format, and
 * the source fields its formula references.
 */
package com.dornemex.abi.ai.dataprofile.model.profile;

import java.util.List;

/**
 * 计算字段口径：公式、业务说明、数字格式与公式引用的源字段
 */
public class MetricProfile {

    private String formula;
    private String bizDesc;
    private String numFormat;
    /**
     * This class does not extract references from formula; the list stays null until a caller sets
     * it.
     */
    private List<MetricSourceFieldRef> sourceFieldRefs;

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getBizDesc() {
        return bizDesc;
    }

    public void setBizDesc(String bizDesc) {
        this.bizDesc = bizDesc;
    }

    public String getNumFormat() {
        return numFormat;
    }

    public void setNumFormat(String numFormat) {
        this.numFormat = numFormat;
    }

    public List<MetricSourceFieldRef> getSourceFieldRefs() {
        return sourceFieldRefs;
    }

    public void setSourceFieldRefs(List<MetricSourceFieldRef> sourceFieldRefs) {
        this.sourceFieldRefs = sourceFieldRefs;
    }

    /**
     * 公式中 [字段名] 形式的源字段引用
     */
    public static class MetricSourceFieldRef {

        private String fieldName;

        /**
         * The empty constructor lets a reference be built first and given its name later.
         */
        public MetricSourceFieldRef() {
        }

        public MetricSourceFieldRef(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }
    }
}
