/*
 * Builds one filter expression string from a field expression, a condition name and a value. The
 * two null tests wrap the field in isnull or notnull and ignore the value. Every other condition
 * compares lower() of the field with a lowercased, escaped and quoted literal, so the match
 * ignores case.
 */
package com.dornemex.abi.datasource.model.filter;

import com.dornemex.abi.query.api.utils.ExpressionStringEscape;

import java.util.Locale;

/**
 * 下推通配符过滤：按通配条件名（Include、Exclude、Equal、NotEqual、StartWith、NotStartWith、EndWith、
 * NotEndWith、IsNull、IsNotNull）生成忽略大小写的 ABI 公式表达式。条件名为空或未知时按 Include 处理。
 */
public class PushdownWildcardSqlExpressions {

    public static String build(String fieldExp, String condition, String value) {
        // A null condition becomes "" because a switch on a null String throws
        // NullPointerException. The empty name then falls to the default branch.
        String cond = condition == null ? "" : condition;
        if ("IsNull".equals(cond)) {
            return "isnull(" + fieldExp + ")";
        }
        if ("IsNotNull".equals(cond)) {
            return "notnull(" + fieldExp + ")";
        }
        String lowerField = "lower(" + fieldExp + ")";
        // A null value becomes ''. For example, field x, condition Equal and value Ab give
        // lower(x) = 'ab', provided escaping leaves ab unchanged.
        String literal = "'" + ExpressionStringEscape.escapeStringLiteralForExpression(
                value == null ? "" : value.toLowerCase(Locale.ENGLISH)) + "'";
        switch (cond) {
            case "Exclude":
                return "NOT(contains(" + lowerField + ", " + literal + "))";
            case "Equal":
                return lowerField + " = " + literal;
            case "NotEqual":
                return lowerField + " <> " + literal;
            case "StartWith":
                return "startswith(" + lowerField + ", " + literal + ")";
            case "NotStartWith":
                return "NOT(startswith(" + lowerField + ", " + literal + "))";
            case "EndWith":
                return "endswith(" + lowerField + ", " + literal + ")";
            case "NotEndWith":
                return "NOT(endswith(" + lowerField + ", " + literal + "))";
            default:
                return "contains(" + lowerField + ", " + literal + ")";
        }
    }
}
