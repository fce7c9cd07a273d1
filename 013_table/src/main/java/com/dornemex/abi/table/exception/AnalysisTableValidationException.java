/*
 * Defines the fixed set of analysis-table validation failures, each a shared constant carrying an
 * English message and a numeric code passed to the superclass. The constructor is private, so the
 * only instances are these constants, created once when the class loads, and callers throw them
 * directly rather than building new exceptions. Codes run from 1031001 to 1031031 and are unique,
 * but are not in declaration order.
 */
package com.dornemex.abi.table.exception;

import com.dornemex.abi.resource.exception.SubjectResourceManagementException;

/**
 * 分析表校验异常
 */
public class AnalysisTableValidationException extends SubjectResourceManagementException {

    /**
     * Fixed serial version so serialized instances stay compatible while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    // 名称类
    public static final AnalysisTableValidationException NAME_EMPTY = new AnalysisTableValidationException("Analysis table name is empty", 1031001);
    /**
     * Name checks use 1031001 for an empty name and 1031002 for one that is too long; no length
     * limit is held in this class.
     */
    public static final AnalysisTableValidationException NAME_TOO_LONG = new AnalysisTableValidationException("Analysis table name exceeds maximum length", 1031002);

    // 数据源类
    public static final AnalysisTableValidationException NO_SOURCE = new AnalysisTableValidationException("No data source configured", 1031003);
    /**
     * 1031003 and 1031004 cover a table with no data source and one with no selected fields.
     */
    public static final AnalysisTableValidationException NO_SELECTED_FIELD = new AnalysisTableValidationException("No fields selected", 1031004);

    // 字段类
    public static final AnalysisTableValidationException FIELD_COUNT_EXCEEDED = new AnalysisTableValidationException("Field count exceeds maximum limit", 1031005);
    /**
     * Field checks use 1031005 for too many fields, 1031006 for a repeated display name and
     * 1031007 for an overlong display name.
     */
    public static final AnalysisTableValidationException FIELD_ALIAS_DUPLICATE = new AnalysisTableValidationException("Duplicate field display name", 1031006);
    public static final AnalysisTableValidationException FIELD_ALIAS_TOO_LONG = new AnalysisTableValidationException("Field display name exceeds maximum length", 1031007);

    // 引用类
    public static final AnalysisTableValidationException SOURCE_REF_NOT_FOUND = new AnalysisTableValidationException("Referenced data source not found for source field", 1031008);
    /**
     * Lookup configuration failures share 1031009 to 1031013, from no source table selected to a
     * referenced source that cannot be found.
     */
    public static final AnalysisTableValidationException LOOKUP_NO_SOURCE = new AnalysisTableValidationException("Lookup has no source table selected", 1031009);
    public static final AnalysisTableValidationException LOOKUP_NO_REF_PROPERTY = new AnalysisTableValidationException("Lookup has no reference properties", 1031010);
    public static final AnalysisTableValidationException LOOKUP_NO_MATCH_FILTER = new AnalysisTableValidationException("Lookup has no match filters", 1031011);
    public static final AnalysisTableValidationException LOOKUP_MATCH_OP_UNSUPPORTED = new AnalysisTableValidationException("Lookup match operator not supported", 1031012);
    public static final AnalysisTableValidationException LOOKUP_SOURCE_NOT_FOUND = new AnalysisTableValidationException("Lookup referenced data source not found", 1031013);

    // lookup详细校验类
    public static final AnalysisTableValidationException LOOKUP_AGGREGATION_EMPTY = new AnalysisTableValidationException("Lookup reference property aggregation is empty", 1031014);
    /**
     * Per-property lookup checks continue the sequence at 1031014 to 1031016.
     */
    public static final AnalysisTableValidationException LOOKUP_REF_PROPERTY_EMPTY = new AnalysisTableValidationException("Lookup reference property name is empty", 1031015);
    public static final AnalysisTableValidationException LOOKUP_MATCH_FIELD_NOT_FOUND = new AnalysisTableValidationException("Lookup match field not found", 1031016);

    // 计算字段类
    public static final AnalysisTableValidationException FORMULA_EMPTY = new AnalysisTableValidationException("Calculated field formula is empty", 1031017);

    // 过滤器类
    public static final AnalysisTableValidationException FILTER_FIELD_NOT_FOUND = new AnalysisTableValidationException("Filter field not found", 1031018);
    /**
     * Filter checks use 1031018 for an unknown field and 1031019 for a condition with no value.
     */
    public static final AnalysisTableValidationException FILTER_VALUE_EMPTY = new AnalysisTableValidationException("Filter condition value is empty", 1031019);

    // 字段级校验类
    public static final AnalysisTableValidationException FIELD_NAME_EMPTY = new AnalysisTableValidationException("Field name is empty", 1031020);
    /**
     * Field-level checks use 1031020 for an empty name and 1031021 for an empty display name.
     */
    public static final AnalysisTableValidationException FIELD_ALIAS_EMPTY = new AnalysisTableValidationException("Field display name is empty", 1031021);

    // 数据源级校验类
    public static final AnalysisTableValidationException SOURCE_ID_EMPTY = new AnalysisTableValidationException("Data source ID is empty", 1031022);
    /**
     * Data-source checks use 1031022 for an empty ID and 1031023 for an empty type.
     */
    public static final AnalysisTableValidationException SOURCE_TYPE_EMPTY = new AnalysisTableValidationException("Data source type is empty", 1031023);

    // 字段校验补充类
    public static final AnalysisTableValidationException ENTITY_EMPTY = new AnalysisTableValidationException("Entity is empty", 1031024);

    // 引用类补充
    public static final AnalysisTableValidationException LOOKUP_REF_NOT_FOUND = new AnalysisTableValidationException("Referenced lookup not found for ref property", 1031025);

    // 数据源引用类
    public static final AnalysisTableValidationException LOOKUP_ID_EMPTY = new AnalysisTableValidationException("Lookup ID is empty", 1031026);
    public static final AnalysisTableValidationException FIELD_NOT_IN_SOURCE = new AnalysisTableValidationException("Field not found in target source table", 1031027);
    /**
     * ENTITY_NOT_FOUND takes 1031031, above the circular-reference and formula codes declared
     * below it, so 1031031 is the highest code here and a new constant needs a code not listed.
     */
    public static final AnalysisTableValidationException ENTITY_NOT_FOUND = new AnalysisTableValidationException("Entity not found in source table", 1031031);

    // 循环引用类
    public static final AnalysisTableValidationException CALC_FIELD_CIRCULAR_REF = new AnalysisTableValidationException("Calculated field has circular reference", 1031028);
    /**
     * 1031028 marks a cycle among calculated fields and 1031029 a cycle among analysis tables.
     */
    public static final AnalysisTableValidationException TABLE_CIRCULAR_REF = new AnalysisTableValidationException("Analysis tables have circular dependency", 1031029);

    // 公式校验类
    public static final AnalysisTableValidationException CALC_FIELD_FORMULA_INVALID = new AnalysisTableValidationException("Calculated field formula is invalid", 1031030);

    /**
     * Private, so every failure is one of the constants above; message and code go unchanged to
     * the superclass.
     */
    private AnalysisTableValidationException(String message, int errorCode) {
        super(message, errorCode);
    }
}
