package com.dornemex.abi.core.engine.query.builder.strategy;

import com.dornemex.abi.core.engine.query.builder.ExpressionBuilderHelper;
import com.dornemex.abi.util.LogUtil;

import java.util.Locale;

/**
 * Strategy enum for wildcard filter conditions.
 * Implements the Strategy pattern to eliminate nested switch statements.
 * Field values are converted to lowercase for case-insensitive matching.
 *
 * <p>Each enum constant implements {@link #buildExpression(String, String)} directly.</p>
 *
 * <p>Condition names:</p>
 * <ul>
 *   <li>Include, Exclude, Equal, NotEqual</li>
 *   <li>StartWith, NotStartWith, EndWith, NotEndWith</li>
 *   <li>IsNull, IsNotNull</li>
 * </ul>
 */
public enum WildcardConditionStrategy {
    /**
     * Checks if field contains the value (case-insensitive).
     */
    Include {
        // The value is lowercased with toLower, then escaped, then quoted. The field is wrapped in
        // lower(), so "ABC" matches "xabcx".
        @Override
        public String buildExpression(String fieldExp, String value) {
            return "contains(lower(" + fieldExp + "), '" + ExpressionBuilderHelper.escapeStringLiteralForExpression(toLower(value)) + "')";
        }
    },
    /**
     * Checks if field does NOT contain the value (case-insensitive).
     */
    Exclude {
        @Override
        public String buildExpression(String fieldExp, String value) {
            // NOT wraps the whole contains call, so rows are kept when the lowered field lacks the
            // value.
            return "NOT(contains(lower(" + fieldExp + "), '" + ExpressionBuilderHelper.escapeStringLiteralForExpression(toLower(value)) + "'))";
        }
    },
    /**
     * Checks if field equals the value (case-insensitive).
     */
    Equal {
        @Override
        public String buildExpression(String fieldExp, String value) {
            // Both sides are lowercased, so "Abc" equals "aBC".
            return "lower(" + fieldExp + ") = '" + ExpressionBuilderHelper.escapeStringLiteralForExpression(toLower(value)) + "'";
        }
    },
    /**
     * Checks if field does NOT equal the value (case-insensitive).
     */
    NotEqual {
        @Override
        public String buildExpression(String fieldExp, String value) {
            return "lower(" + fieldExp + ") <> '" + ExpressionBuilderHelper.escapeStringLiteralForExpression(toLower(value)) + "'";
        }
    },
    /**
     * Checks if field starts with the value (case-insensitive).
     */
    StartWith {
        @Override
        public String buildExpression(String fieldExp, String value) {
            return "startswith(lower(" + fieldExp + "), '" + ExpressionBuilderHelper.escapeStringLiteralForExpression(toLower(value)) + "')";
        }
    },
    /**
     * Checks if field does NOT start with the value (case-insensitive).
     */
    NotStartWith {
        @Override
        public String buildExpression(String fieldExp, String value) {
            return "NOT(startswith(lower(" + fieldExp + "), '" + ExpressionBuilderHelper.escapeStringLiteralForExpression(toLower(value)) + "'))";
        }
    },
    /**
     * Checks if field ends with the value (case-insensitive).
     */
    EndWith {
        @Override
        public String buildExpression(String fieldExp, String value) {
            return "endswith(lower(" + fieldExp + "), '" + ExpressionBuilderHelper.escapeStringLiteralForExpression(toLower(value)) + "')";
        }
    },
    /**
     * Checks if field does NOT end with the value (case-insensitive).
     */
    NotEndWith {
        @Override
        public String buildExpression(String fieldExp, String value) {
            return "NOT(endswith(lower(" + fieldExp + "), '" + ExpressionBuilderHelper.escapeStringLiteralForExpression(toLower(value)) + "'))";
        }
    },
    /**
     * Checks if field is null.
     */
    IsNull {
        // The value is ignored. IsNull and IsNotNull are the only conditions that
        // DiscreteFilterModeStrategy.WILDCARD builds without a value.
        @Override
        public String buildExpression(String fieldExp, String value) {
            return "isnull(" + fieldExp + ")";
        }
    },
    /**
     * Checks if field is not null.
     */
    IsNotNull {
        @Override
        public String buildExpression(String fieldExp, String value) {
            return "notnull(" + fieldExp + ")";
        }
    };

    /**
     * Build the wildcard expression for the given field and value.
     *
     * @param fieldExp field expression
     * @param value    wildcard value; null is treated as an empty string
     * @return wildcard expression, never null
     */
    public abstract String buildExpression(String fieldExp, String value);

    /**
     * Null becomes "" so no constant emits the text "null". The ENGLISH locale keeps lowercasing
     * independent of the default locale, for example Turkish dotted I.
     */
    protected static String toLower(String value) {
        if (value == null) return "";
        return value.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Factory method to get strategy by condition name.
     * Defaults to Include if name is null, empty or unknown.
     *
     * @param conditionName condition name string, may be null or empty
     * @return corresponding strategy instance, never null
     */
    public static WildcardConditionStrategy fromConditionName(String conditionName) {
        // Null or empty names return Include without logging a warning.
        if (conditionName == null || conditionName.isEmpty()) {
            return Include;
        }
        try {
            // Matching is case-sensitive against the constant names, so "startWith" is unknown and
            // becomes Include.
            return WildcardConditionStrategy.valueOf(conditionName);
        } catch (IllegalArgumentException e) {
            // Log warning and fallback to default
            LogUtil.warn("Unknown wildcard condition name: " + conditionName + ", using Include: " + e.getMessage());
            // The fallback turns an unknown condition into a contains match rather than failing.
            return Include;
        }
    }
}
