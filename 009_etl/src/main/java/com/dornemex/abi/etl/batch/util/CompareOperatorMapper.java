/*
 * Translates design-time comparison operator names into SQL operator text and answers questions
 * about the SQL operators that result. toSqlOperator is the entry point. For the LIKE family,
 * wrapLikePattern and escapeLikeValue then build the pattern, and the wildcard placement, not the
 * operator, is what separates START_WITH, END_WITH and INCLUDE.
 */
package com.dornemex.abi.etl.batch.util;

public class CompareOperatorMapper {

    /**
     * Input is trimmed and upper-cased before matching, so " gte " and "GTE" both give ">=". Null,
     * blank or unknown names raise IllegalArgumentException.
     */
    public static String toSqlOperator(String designOp) {
        if (designOp == null || designOp.trim().isEmpty()) {
            throw new IllegalArgumentException("Operator cannot be null or empty");
        }

        String op = designOp.trim().toUpperCase();

        switch (op) {
            case "EQUAL":
            case "EQ":
            case "=":
            case "==":
            case "MATCH":
                return "=";

            case "NOT_EQUAL":
            case "NOT_EQ":
            case "NEQ":
            case "!=":
            case "<>":
                return "!=";

            case "GREATER_THAN":
            case "GREATER":
            case "GT":
            case ">":
                return ">";

            case "GREATER_THAN_OR_EQUAL":
            case "GREATER_EQUAL":
            case "GTE":
            case "GE":
            case ">=":
                return ">=";

            case "LESS_THAN":
            case "LESS":
            case "LT":
            case "<":
                return "<";

            case "LESS_THAN_OR_EQUAL":
            case "LESS_EQUAL":
            case "LTE":
            case "LE":
            case "<=":
                return "<=";

            case "LIKE":
            case "INCLUDE":
                return "LIKE";

            case "NOT_LIKE":
            case "NOT_INCLUDE":
                return "NOT LIKE";

            // The prefix and suffix variants share LIKE or NOT LIKE, and wrapLikePattern supplies
            // the leading or trailing percent sign that tells them apart.
            case "START_WITH":
                return "LIKE";

            case "END_WITH":
                return "LIKE";

            case "NOT_START_WITH":
                return "NOT LIKE";

            case "NOT_END_WITH":
                return "NOT LIKE";

            case "ILIKE":
                return "ILIKE";

            case "IN":
                return "IN";

            case "NOT_IN":
                return "NOT IN";

            case "IS_NULL":
            case "NULL":
                return "IS NULL";

            case "IS_NOT_NULL":
            case "NOT_NULL":
                return "IS NOT NULL";

            case "BETWEEN":
                return "BETWEEN";

            default:
                throw new IllegalArgumentException("Unsupported operator: " + designOp);
        }
    }

    /**
     * Takes the SQL form returned by toSqlOperator, not the design name. Only IS NULL and IS NOT
     * NULL need no operand, and a null argument fails on trim.
     */
    public static boolean requiresValue(String sqlOp) {
        String op = sqlOp.trim().toUpperCase();
        return !op.equals("IS NULL") && !op.equals("IS NOT NULL");
    }

    public static boolean supportsMultipleValues(String sqlOp) {
        String op = sqlOp.trim().toUpperCase();
        return op.equals("IN") || op.equals("NOT IN") || op.equals("BETWEEN");
    }

    /**
     * The value is escaped first and then wrapped, e.g. START_WITH with a_b gives a\_b%. LIKE and
     * NOT_LIKE fall to the default and return the raw value, so wildcards typed by the user keep
     * their meaning. A null value gives %.
     */
    public static String wrapLikePattern(String designOp, String value) {
        if (value == null) {
            return "%";
        }

        String op = designOp.trim().toUpperCase();
        String escaped = escapeLikeValue(value);

        switch (op) {
            case "START_WITH":
            case "NOT_START_WITH":
                return escaped + "%";

            case "END_WITH":
            case "NOT_END_WITH":
                return "%" + escaped;

            case "INCLUDE":
            case "NOT_INCLUDE":
                return "%" + escaped + "%";

            default:
                return value;
        }
    }

    /**
     * Backslashes are doubled first so that the backslashes added before % and _ are not doubled
     * again, e.g. 50%_off becomes 50\%\_off.
     */
    public static String escapeLikeValue(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\")
                    .replace("%", "\\%")
                    .replace("_", "\\_");
    }

    public static boolean isLikeOperator(String designOp) {
        if (designOp == null) {
            return false;
        }
        String op = designOp.trim().toUpperCase();
        switch (op) {
            case "INCLUDE":
            case "NOT_INCLUDE":
            case "START_WITH":
            case "END_WITH":
            case "NOT_START_WITH":
            case "NOT_END_WITH":
            case "LIKE":
            case "NOT_LIKE":
                return true;
            default:
                return false;
        }
    }
}
