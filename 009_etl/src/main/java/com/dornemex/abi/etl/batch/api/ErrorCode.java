package com.dornemex.abi.etl.batch.api;

/**
 * Error code enumeration
 * Error code format: [CATEGORY]_[NUMBER]
 * - COMMON_xxx: Common errors
 * - ENGINE_xxx: Engine errors
 * - OPERATOR_xxx: Operator errors
 * - INPUT_xxx: Input validation errors
 * - FILTER_xxx: Filter operator errors
 * - CALC_xxx: Calculated field operator errors
 * - LOOKUP_xxx: Lookup join operator errors
 * - AGGREGATE_xxx: Aggregate lookup join operator errors
 * - SORT_xxx: Sort operator errors
 * - UNION_xxx: Union operator errors
 * - SOURCE_xxx: Source table errors
 * - OUTPUT_xxx: Output operator errors
 * - FUSED_xxx: Fused operator errors
 * - FUSION_xxx: Fusion strategy errors
 * - FUNCTION_xxx: Function execution and parsing errors
 */
public enum ErrorCode {

    // ========== Common Errors (COMMON_xxx) ==========

    INVALID_CONTEXT("COMMON_001", "Invalid context provided"),
    INVALID_CONFIG("COMMON_002", "Invalid configuration"),
    NULL_POINTER("COMMON_003", "Null pointer encountered"),

    // ========== Engine Errors (ENGINE_xxx) ==========

    ENGINE_EXECUTION_ERROR("ENGINE_001", "ETL engine execution failed"),
    INVALID_MODEL("ENGINE_002", "Invalid graph model"),
    CYCLIC_GRAPH("ENGINE_003", "Graph contains cycles"),
    INVALID_GRAPH("ENGINE_004", "Graph validation failed"),
    UNSUPPORTED_VERTEX_TYPE("ENGINE_005", "Unsupported vertex type"),
    VERTEX_EXECUTION_ERROR("ENGINE_006", "Vertex execution failed"),
    // SQL compilation execution mode errors
    UNSUPPORTED_SQL_COMPILATION("ENGINE_007", "Operator does not support SQL compilation mode"),
    SQL_COMPILATION_ERROR("ENGINE_008", "SQL compilation failed"),
    INVALID_INPUT_SQL("ENGINE_009", "Input SQL is null or empty"),

    // ========== Operator Errors (OPERATOR_xxx) ==========

    /** Operator registry errors */
    OPERATOR_NOT_FOUND("OPERATOR_001", "Operator not found for vertex type"),
    OPERATOR_VALIDATION_ERROR("OPERATOR_002", "Operator validation failed"),
    OPERATOR_EXECUTION_ERROR("OPERATOR_003", "Operator execution failed"),

    // ========== Input Errors (INPUT_xxx) ==========

    NO_INPUT_TABLE("INPUT_001", "Cannot find input table"),

    /**
     * This shares the INPUT_ prefix with NO_INPUT_TABLE, but its message also covers a table that
     * exists yet cannot be accessed.
     */
    TABLE_NOT_FOUND("INPUT_002", "Table does not exist or is not accessible"),

    COLUMN_NOT_FOUND("INPUT_003", "Column not found in table"),

    // ========== Filter Operator Errors (FILTER_xxx) ==========

    /** Filter configuration validation errors */
    FILTER_ITEMS_EMPTY("FILTER_001", "Filter items cannot be null or empty"),
    /**
     * Codes 002 and 003 concern a single filter item, while 001 concerns the whole item list.
     */
    FILTER_FIELD_EMPTY("FILTER_002", "Filter field cannot be null or empty"),
    FILTER_OPERATOR_EMPTY("FILTER_003", "Filter operator cannot be null or empty"),
    UNSUPPORTED_FILTER_OPERATOR("FILTER_004", "Unsupported filter operator"),

    /** Filter execution errors */
    FILTER_EXECUTION_ERROR("FILTER_005", "Failed to execute filter operation"),

    // ========== Calculated Field Operator Errors (CALC_xxx) ==========

    /** Calculated field configuration validation errors */
    CALC_FIELDS_EMPTY("CALC_001", "Calculated fields cannot be null or empty"),
    CALC_FIELD_NAME_EMPTY("CALC_002", "Calculated field name cannot be null or empty"),
    CALC_EXPRESSION_EMPTY("CALC_003", "Calculated field expression cannot be null or empty"),

    /** Calculated field execution errors */
    CALC_EXECUTION_ERROR("CALC_004", "Failed to execute calculated field operation"),

    // ========== Lookup Join Operator Errors (LOOKUP_xxx) ==========

    /** Lookup configuration validation errors */
    LOOKUP_TABLE_EMPTY("LOOKUP_001", "Lookup table name cannot be null or empty"),
    LOOKUP_KEYS_EMPTY("LOOKUP_002", "Join keys cannot be null or empty"),
    LOOKUP_LEFT_KEY_EMPTY("LOOKUP_003", "Left join key field cannot be null or empty"),
    LOOKUP_RIGHT_KEY_EMPTY("LOOKUP_004", "Right join key field cannot be null or empty"),

    /** Lookup execution errors */
    LOOKUP_EXECUTION_ERROR("LOOKUP_005", "Failed to execute lookup operation"),

    // ========== Aggregate Lookup Join Operator Errors (AGGREGATE_xxx) ==========

    /** AggregateLookupJoin configuration validation errors */
    AGGREGATE_TABLE_EMPTY("AGGREGATE_001", "Aggregate table name cannot be null or empty"),
    AGGREGATE_JOIN_KEY_EMPTY("AGGREGATE_002", "Aggregate join keys cannot be null or empty"),
    AGGREGATE_FIELD_EMPTY("AGGREGATE_003", "Aggregate fields cannot be null or empty"),
    AGGREGATE_FIELD_INVALID("AGGREGATE_004", "Invalid aggregate field configuration"),
    /**
     * Unlike AGGREGATE_002, this applies when join keys are present but their fields do not match.
     */
    AGGREGATE_JOIN_KEY_MISMATCH("AGGREGATE_005", "Aggregate join key field mismatch"),
    AGGREGATE_PRE_FILTER_INVALID("AGGREGATE_006", "Invalid pre-filter configuration"),
    AGGREGATE_WINDOW_INVALID("AGGREGATE_007", "Invalid window specification"),

    /** AggregateLookupJoin execution errors */
    AGGREGATE_EXECUTION_ERROR("AGGREGATE_008", "Failed to execute aggregate lookup operation"),

    // ========== Sort Operator Errors (SORT_xxx) ==========

    /** Sort configuration validation errors */
    SORT_ITEMS_EMPTY("SORT_001", "Sort items cannot be null or empty"),
    SORT_FIELD_EMPTY("SORT_002", "Sort field cannot be null or empty"),
    /**
     * The message names the only directions accepted: ASC and DESC.
     */
    SORT_DIRECTION_INVALID("SORT_003", "Sort direction must be ASC or DESC"),

    /** Sort execution errors */
    SORT_EXECUTION_ERROR("SORT_004", "Failed to execute sort operation"),

    // ========== Union Operator Errors (UNION_xxx) ==========

    /** Union configuration validation errors */
    UNION_SOURCES_EMPTY("UNION_001", "Union requires at least 2 sources"),

    /** Union source table not found */
    UNION_SOURCE_TABLE_NOT_FOUND("UNION_002", "Cannot find table for union source"),

    /** Union execution errors */
    UNION_EXECUTION_ERROR("UNION_003", "Failed to execute union operation"),

    // ========== Source Operator Errors (SOURCE_xxx) ==========

    /** Source configuration validation errors */
    SOURCE_TABLE_EMPTY("SOURCE_001", "Source table name cannot be null or empty"),

    /** Source execution errors */
    SOURCE_EXECUTION_ERROR("SOURCE_002", "Failed to execute source operation"),

    // ========== Output Operator Errors (OUTPUT_xxx) ==========

    /** Output configuration validation errors */
    OUTPUT_TABLE_EMPTY("OUTPUT_001", "Output table name cannot be null or empty"),

    /** Output execution errors */
    OUTPUT_EXECUTION_ERROR("OUTPUT_002", "Failed to execute output operation"),

    // ========== Fused Operator Errors (FUSED_xxx) ==========

    /** Fused operator configuration errors */
    FUSED_CONFIG_INVALID("FUSED_001", "Fusion group is invalid"),
    /**
     * FUSED_ codes belong to the fused operator. Strategy-level failures use FUSION_001 instead.
     */
    FUSED_UNSUPPORTED_TYPE("FUSED_002", "Unsupported vertex type in fusion"),
    FUSED_EXECUTION_ERROR("FUSED_003", "Failed to execute fused operation"),

    // ========== Fusion Strategy Errors (FUSION_xxx) ==========

    /** Fusion strategy errors */
    FUSION_STRATEGY_ERROR("FUSION_001", "Fusion strategy error"),

    // ========== Function Execution Errors (FUNCTION_xxx) ==========

    /** Function execution and parsing errors */
    FUNCTION_NOT_FOUND("FUNCTION_001", "Function not found"),
    FUNCTION_SYNTAX_ERROR("FUNCTION_002", "Invalid function syntax"),
    FUNCTION_CONTEXT_INVALID("FUNCTION_003", "Function not allowed in this context"),
    FUNCTION_PARAMETER_COUNT_INVALID("FUNCTION_004", "Invalid parameter count for function"),
    /**
     * The constant list ends here, so add new codes above this line. Within each category, code
     * strings are unique and numbered from 001 without gaps, so a new code takes the next free
     * number in its own category.
     */
    FUNCTION_EXECUTION_ERROR("FUNCTION_005", "Function execution failed");

    /** Error code (e.g., "INPUT_001") */
    private final String code;

    /** Default message template */
    private final String defaultMessage;

    /**
     * Constructor
     *
     * @param code Error code (e.g., "INPUT_001")
     * @param defaultMessage Default message template
     */
    ErrorCode(String code, String defaultMessage) {
        // Messages hold no placeholders. The only variable part is the context that formatMessage
        // appends after a colon.
        this.code = code;
        this.defaultMessage = defaultMessage;
    }

    /**
     * Get error code
     *
     * @return Error code string
     */
    public String getCode() {
        // This is the bracketed prefix that formatMessage writes, e.g. "LOOKUP_003".
        return code;
    }

    /**
     * Get default message template
     *
     * @return Default message
     */
    public String getDefaultMessage() {
        return defaultMessage;
    }

    /**
     * Format error message with context
     *
     * Example:
     * {@code
     * ErrorCode.NO_INPUT_TABLE.formatMessage("Source operator is missing")
     * // Returns: "[INPUT_001] Cannot find input table: Source operator is missing"
     * }
     *
     * @param context Additional context information
     * @return Formatted error message
     */
    public String formatMessage(String context) {
        // Both the default message and the context are passed as %s arguments, so a '%' in either
        // is printed as is and needs no escaping. A null context prints as the text "null". For
        // example, UNSUPPORTED_FILTER_OPERATOR with "BETWEEN" gives "[FILTER_004] Unsupported
        // filter operator: BETWEEN".
        return String.format("[%s] %s: %s", code, defaultMessage, context);
    }
}
