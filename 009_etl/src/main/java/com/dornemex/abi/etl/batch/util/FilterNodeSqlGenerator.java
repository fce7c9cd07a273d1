/*
 * Turns a FilterNode tree into a QueryDSL BooleanExpression whose template text is the SQL
 * condition, using a visitor that recurses over AND, OR, NOT and compare nodes. A compare node
 * whose field is missing from columnTypes yields null. AND and OR drop null results and NOT passes
 * them on, so a tree whose every field is unknown yields null. Column references are double-quoted
 * and, when a table name is given, qualified with it.
 */
package com.dornemex.abi.etl.batch.util;

import com.dornemex.abi.etl.batch.config.AndNode;
import com.dornemex.abi.etl.batch.config.CompareNode;
import com.dornemex.abi.etl.batch.config.FilterNode;
import com.dornemex.abi.etl.batch.config.FilterNodeVisitor;
import com.dornemex.abi.etl.batch.config.NotNode;
import com.dornemex.abi.etl.batch.config.OrNode;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;

import java.util.Collection;
import java.util.Map;

public class FilterNodeSqlGenerator {

    public BooleanExpression generateExpression(FilterNode node, 
                                                 Map<String, String> columnTypes,
                                                 String tableName) {
        if (node == null) {
            return null;
        }
        return node.accept(new ExpressionGeneratorVisitor(columnTypes, tableName));
    }

    /**
     * Takes the condition text from the built expression's toString, or returns null when no
     * condition remains.
     */
    public String generateWhere(FilterNode node, 
                                 Map<String, String> columnTypes,
                                 String tableName) {
        BooleanExpression expr = generateExpression(node, columnTypes, tableName);
        if (expr == null) {
            return null;
        }
        return expr.toString();
    }

    private static class ExpressionGeneratorVisitor implements FilterNodeVisitor<BooleanExpression> {
        private final Map<String, String> columnTypes;
        private final String tableName;

        ExpressionGeneratorVisitor(Map<String, String> columnTypes, String tableName) {
            this.columnTypes = columnTypes;
            this.tableName = tableName;
        }

        /**
         * Folds children from the left, e.g. a, b, c give ((a AND b) AND c). A single surviving
         * child is returned unwrapped, and no surviving child gives null.
         */
        @Override
        public BooleanExpression visitAnd(AndNode node) {
            BooleanExpression result = null;
            for (FilterNode child : node.getChildren()) {
                BooleanExpression childExpr = child.accept(this);
                if (childExpr != null) {
                    result = (result == null) ? childExpr
                        : Expressions.booleanTemplate("({0} AND {1})", result, childExpr);
                }
            }
            return result;
        }

        @Override
        public BooleanExpression visitOr(OrNode node) {
            BooleanExpression result = null;
            for (FilterNode child : node.getChildren()) {
                BooleanExpression childExpr = child.accept(this);
                if (childExpr != null) {
                    result = (result == null) ? childExpr
                        : Expressions.booleanTemplate("({0} OR {1})", result, childExpr);
                }
            }
            return result;
        }

        /**
         * A dropped child makes the NOT node dropped too.
         */
        @Override
        public BooleanExpression visitNot(NotNode node) {
            BooleanExpression childExpr = node.getChild().accept(this);
            if (childExpr == null) {
                return null;
            }
            return Expressions.booleanTemplate("NOT ({0})", childExpr);
        }

        @Override
        public BooleanExpression visitCompare(CompareNode node) {
            String field = node.getField();
            // Only the map's keys are checked and its types are not used. A null map turns the
            // check off.
            if (columnTypes != null && !columnTypes.containsKey(field)) {
                return null;
            }
            
            String designOp = node.getOperator();
            // An unknown operator throws IllegalArgumentException here, which propagates out of
            // generateExpression.
            String sqlOp = CompareOperatorMapper.toSqlOperator(designOp);
            Object value = node.getValue();

            // Embedded double quotes are doubled: field a"b in table t gives "t"."a""b".
            String escapedField = "\"" + field.replace("\"", "\"\"") + "\"";
            String columnRef = (tableName != null && !tableName.isEmpty()) 
                ? "\"" + tableName.replace("\"", "\"\"") + "\"." + escapedField 
                : escapedField;

            // Null tests ignore the node's value.
            if ("IS NULL".equals(sqlOp)) {
                return Expressions.booleanTemplate(columnRef + " IS NULL");
            }
            if ("IS NOT NULL".equals(sqlOp)) {
                return Expressions.booleanTemplate(columnRef + " IS NOT NULL");
            }

            // The pattern is built first and its single quotes are doubled afterwards, e.g.
            // START_WITH with O'B on field name gives "name" LIKE 'O''B%'.
            if (CompareOperatorMapper.isLikeOperator(designOp)) {
                String pattern = CompareOperatorMapper.wrapLikePattern(designOp, value != null ? value.toString() : null);
                String likeKeyword = sqlOp;
                return Expressions.booleanTemplate(
                    columnRef + " " + likeKeyword + " '" + pattern.replace("'", "''") + "'");
            }

            // An empty collection or array means IN matches nothing (1 = 0) and NOT IN matches
            // everything (1 = 1). A null value gives IN (NULL).
            if ("IN".equals(sqlOp) || "NOT IN".equals(sqlOp)) {
                String inValues = formatInValues(value);
                if (inValues == null) {
                    return "IN".equals(sqlOp) ? Expressions.booleanTemplate("1 = 0") : Expressions.booleanTemplate("1 = 1");
                }
                return Expressions.booleanTemplate(columnRef + " " + sqlOp + " (" + inValues + ")");
            }

            // Other operators take one formatted value, e.g. GT with 10 gives "amt" > 10, and GT
            // with x gives "amt" > 'x'.
            String formattedValue = formatValue(value);
            return Expressions.booleanTemplate(columnRef + " " + sqlOp + " " + formattedValue);
        }

        /**
         * Items of a collection or array are formatted one by one and joined with commas, e.g. [1,
         * "a"] gives 1, 'a'. Any other object is a single item. Null is returned only for an empty
         * collection or array.
         */
        private String formatInValues(Object value) {
            if (value == null) {
                return "NULL";
            }

            StringBuilder sb = new StringBuilder();
            if (value instanceof Collection) {
                Collection<?> items = (Collection<?>) value;
                if (items.isEmpty()) {
                    return null;
                }
                boolean first = true;
                for (Object item : items) {
                    if (!first) {
                        sb.append(", ");
                    }
                    sb.append(formatSingleValue(item));
                    first = false;
                }
            } else if (value instanceof Object[]) {
                Object[] items = (Object[]) value;
                if (items.length == 0) {
                    return null;
                }
                boolean first = true;
                for (Object item : items) {
                    if (!first) {
                        sb.append(", ");
                    }
                    sb.append(formatSingleValue(item));
                    first = false;
                }
            } else {
                sb.append(formatSingleValue(value));
            }

            return sb.toString();
        }

        private String formatValue(Object value) {
            if (value == null) {
                return "NULL";
            }
            return formatSingleValue(value);
        }

        /**
         * Numbers are written unquoted through toString. Anything else, such as a Boolean or a
         * date, is quoted after doubling its single quotes, so O'Brien gives 'O''Brien'.
         */
        private String formatSingleValue(Object value) {
            if (value == null) {
                return "NULL";
            }
            if (value instanceof Number) {
                return value.toString();
            }
            String strVal = value.toString().replace("'", "''");
            return "'" + strVal + "'";
        }
    }
}
