/*
 * Turns DSL field definitions and filter conditions into QueryDSL expressions over one table.
 * Every column is resolved through the table path given at construction, so a handler is tied to
 * that single table. Calculated fields go through parseCalculatedFieldExpression, which rewrites $
 * references and then picks a typed parser by data type; arithmetic is limited to one binary
 * operator between two numeric columns. Filters go through buildFilterExpression, which maps the
 * DSL operator to SQL text and then to a per-operator builder chosen by column type. Any
 * unsupported combination yields null rather than an exception, so callers have to check results.
 */
package com.dornemex.abi.etl.batch.querydsl;

import com.dornemex.abi.etl.batch.util.CompareOperatorMapper;
import com.dornemex.abi.etl.batch.util.FieldReferenceParser;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.dsl.BeanPath;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.DateExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberExpression;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.core.types.dsl.StringPath;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Map;

/**
 * QueryDSL表达式处理器
 * 负责将DSL表达式转换为QueryDSL表达式
 */
public class QueryDslExpressionHandler {

    /**
     * Source of every column lookup in this class; both the calculated-field parsers and the
     * filter builders resolve names through it.
     */
    private final DynamicRelationalPath tablePath;
    private final Map<String, String> fieldTypeMap;

    /**
     * 构造函数
     *
     * @param tablePath 表路径
     * @param fieldTypeMap 字段类型映射
     */
    public QueryDslExpressionHandler(DynamicRelationalPath tablePath, Map<String, String> fieldTypeMap) {
        this.tablePath = tablePath;
        this.fieldTypeMap = fieldTypeMap;
    }

    /**
     * 解析计算字段表达式
     *
     * @param expression 表达式，如 "$price1 + $price2"
     * @param fieldName 字段名称（数据库字段名）
     * @param dataType 数据类型（integer, double, decimal等）
     * @return QueryDSL表达式
     */
    public Expression<?> parseCalculatedFieldExpression(String expression, String fieldName, String dataType) {
        // 1. 解析表达式中的 $ 字段，转换为数据库字段名
        String parsedExpr = FieldReferenceParser.parseExpression(expression);

        // 2. 根据数据类型选择相应的表达式构建方法
        switch (dataType.toLowerCase()) {
            // dataType is lower-cased first, so "INT" and "Int" both land here; a null dataType
            // throws NullPointerException at toLowerCase. Integer, int and number share the
            // Integer parser.
            case "integer":
            case "int":
            case "number":
                return parseIntegerExpression(parsedExpr, fieldName);
            case "double":
            case "float":
                return parseDoubleExpression(parsedExpr, fieldName);
            case "decimal":
                return parseDecimalExpression(parsedExpr, fieldName);
            case "varchar":
            case "string":
                return parseStringExpression(parsedExpr, fieldName);
            // Date fields always yield null, because parseDateExpression builds nothing.
            case "date":
                return parseDateExpression(parsedExpr, fieldName);
            // Any type not listed, such as "boolean", falls back to the string parser, which
            // returns a value only when the target column is a StringPath.
            default:
                return parseStringExpression(parsedExpr, fieldName);
        }
    }

    /**
     * 解析整数表达式
     *
     * @param expr 表达式，如 "price1 + price2"
     * @param fieldName 字段名称
     * @return 数字表达式
     */
    private NumberExpression<Integer> parseIntegerExpression(String expr, String fieldName) {
        // The target field is looked up first: if it is already a numeric column, that column is
        // returned and expr is not parsed at all.
        @SuppressWarnings("unchecked")
        Path<?> column = tablePath.getColumn(fieldName);
        // instanceof is false for a null lookup, so a missing column falls through to the operator
        // checks, which test +, -, *, / in that order and use the first one found; "a - b + c" is
        // therefore split on + into "a - b" and "c".
        if (column instanceof NumberPath) {
            @SuppressWarnings("unchecked")
            NumberPath<Integer> intColumn = (NumberPath<Integer>) column;
            return intColumn;
        }

        // 如果不是直接字段引用，则作为表达式处理
        // 例如：支持 price1 + price2 这样的表达式

        if (expr.contains("+")) {
            // 简单加法表达式处理
            return parseIntegerBinaryExpression(expr, Ops.ADD);
        } else if (expr.contains("-")) {
            // 简单减法表达式处理
            return parseIntegerBinaryExpression(expr, Ops.SUB);
        } else if (expr.contains("*")) {
            // 简单乘法表达式处理
            return parseIntegerBinaryExpression(expr, Ops.MULT);
        } else if (expr.contains("/")) {
            // 简单除法表达式处理
            return parseIntegerBinaryExpression(expr, Ops.DIV);
        } else {
            // 函数表达式暂不支持
            return null;
        }
    }

    /**
     * 解析双精度表达式
     */
    private NumberExpression<Double> parseDoubleExpression(String expr, String fieldName) {
        // Same flow as the integer parser: a NumberPath target column is returned as is, cast to
        // Double without checking its declared numeric type.
        @SuppressWarnings("unchecked")
        Path<?> column = tablePath.getColumn(fieldName);
        if (column instanceof NumberPath) {
            @SuppressWarnings("unchecked")
            NumberPath<Double> doubleColumn = (NumberPath<Double>) column;
            return doubleColumn;
        }

        // Only the first matching operator is used, in the order +, -, *, /; an expression with
        // none of them, such as a bare column name, yields null.
        if (expr.contains("+")) {
            return parseDoubleBinaryExpression(expr, Ops.ADD);
        } else if (expr.contains("-")) {
            return parseDoubleBinaryExpression(expr, Ops.SUB);
        } else if (expr.contains("*")) {
            return parseDoubleBinaryExpression(expr, Ops.MULT);
        } else if (expr.contains("/")) {
            return parseDoubleBinaryExpression(expr, Ops.DIV);
        } else {
            return null;
        }
    }

    /**
     * 解析高精度表达式
     */
    private NumberExpression<BigDecimal> parseDecimalExpression(String expr, String fieldName) {
        // Decimals support only a direct numeric column; expr is ignored and every other case
        // yields null.
        @SuppressWarnings("unchecked")
        Path<?> column = tablePath.getColumn(fieldName);
        if (column instanceof NumberPath) {
            @SuppressWarnings("unchecked")
            NumberPath<BigDecimal> decimalColumn = (NumberPath<BigDecimal>) column;
            return decimalColumn;
        }
        return null;
    }

    /**
     * 解析字符串表达式
     */
    private StringExpression parseStringExpression(String expr, String fieldName) {
        // Returns the target column only when it is a StringPath; string expressions in expr are
        // not interpreted.
        @SuppressWarnings("unchecked")
        Path<?> column = tablePath.getColumn(fieldName);
        if (column instanceof StringPath) {
            @SuppressWarnings("unchecked")
            StringPath stringColumn = (StringPath) column;
            return stringColumn;
        }

        // 其他字符串表达式暂不支持
        return null;
    }

    /**
     * 解析日期表达式
     */
    private DateExpression<Date> parseDateExpression(String expr, String fieldName) {
        // 日期表达式支持有限，这里简化处理
        return null;
    }

    /**
     * 解析整数二元表达式
     */
    private NumberExpression<Integer> parseIntegerBinaryExpression(String expr, Ops op) {
        // 简单的二元表达式解析，如 "price1 + price2"
        String[] parts = expr.split("\\" + getOperatorSymbol(op) + "", 2);
        // split takes a regex, so the symbol is escaped with a backslash, and the limit of 2
        // splits at the first occurrence only: "price1 + price2" becomes "price1 " and " price2",
        // trimmed below. If expr lacks the operator, parts has one element and null is returned.
        if (parts.length == 2) {
            String leftField = parts[0].trim();
            String rightField = parts[1].trim();

            // Each side must be a plain column name of this table; a literal such as "2" or a
            // nested expression is looked up as a column name, and unless both sides resolve to
            // NumberPath the method returns null.
            @SuppressWarnings("unchecked")
            Path<?> leftColumn = tablePath.getColumn(leftField);
            @SuppressWarnings("unchecked")
            Path<?> rightColumn = tablePath.getColumn(rightField);

            if (leftColumn instanceof NumberPath && rightColumn instanceof NumberPath) {
                @SuppressWarnings("unchecked")
                NumberPath<Integer> leftInt = (NumberPath<Integer>) leftColumn;
                @SuppressWarnings("unchecked")
                NumberPath<Integer> rightInt = (NumberPath<Integer>) rightColumn;

                // numberOperation combines the two columns with the given Ops value, so ADD
                // renders as left + right in SQL; Integer is only the Java-side result type.
                @SuppressWarnings("unchecked")
                NumberExpression<Integer> result = Expressions.numberOperation(Integer.class, op,
                    new Expression[]{leftInt, rightInt});
                return result;
            }
        }

        return null;
    }

    /**
     * 解析双精度二元表达式
     */
    private NumberExpression<Double> parseDoubleBinaryExpression(String expr, Ops op) {
        // Same split as the integer version: one regex-escaped operator, first occurrence only.
        String[] parts = expr.split("\\" + getOperatorSymbol(op) + "", 2);
        if (parts.length == 2) {
            String leftField = parts[0].trim();
            String rightField = parts[1].trim();

            @SuppressWarnings("unchecked")
            Path<?> leftColumn = tablePath.getColumn(leftField);
            @SuppressWarnings("unchecked")
            Path<?> rightColumn = tablePath.getColumn(rightField);

            // Both sides need only be NumberPath; the casts are unchecked, so integer columns are
            // accepted here as well.
            if (leftColumn instanceof NumberPath && rightColumn instanceof NumberPath) {
                @SuppressWarnings("unchecked")
                NumberPath<Double> leftDouble = (NumberPath<Double>) leftColumn;
                @SuppressWarnings("unchecked")
                NumberPath<Double> rightDouble = (NumberPath<Double>) rightColumn;

                @SuppressWarnings("unchecked")
                NumberExpression<Double> result = Expressions.numberOperation(Double.class, op,
                    new Expression[]{leftDouble, rightDouble});
                return result;
            }
        }

        return null;
    }

    /**
     * 提取括号内的字段名
     */
    private String extractInnerField(String expr) {
        // indexOf gives -1 when there is no "(", making start 0 and failing the start > 0 test;
        // end uses the last ")", so "f(g(x))" yields "g(x)".
        int start = expr.indexOf('(') + 1;
        int end = expr.lastIndexOf(')');
        if (start > 0 && end > start) {
            return expr.substring(start, end).trim();
        }
        return null;
    }

    /**
     * 获取操作符符号
     */
    private String getOperatorSymbol(Ops op) {
        // Maps the four arithmetic Ops to the character the binary parsers split on; any other Ops
        // gives an empty string.
        switch (op) {
            case ADD:
                return "+";
            case SUB:
                return "-";
            case MULT:
                return "*";
            case DIV:
                return "/";
            default:
                return "";
        }
    }

    /**
     * 构建过滤表达式
     *
     * @param field 字段名（数据库字段名）
     * @param operator 操作符（DSL格式）
     * @param value 值
     * @return QueryDSL布尔表达式
     */
    public BooleanExpression buildFilterExpression(String field, String operator, Object value) {
        // The DSL operator is translated by CompareOperatorMapper first, and its SQL form is what
        // selects the builder below.
        String sqlOperator = CompareOperatorMapper.toSqlOperator(operator);
        
        @SuppressWarnings("unchecked")
        Path<?> column = tablePath.getColumn(field);
        // A null column lookup yields null before the operator is looked at.
        if (column == null) {
            return null;
        }

        // Upper-casing lets "like" or "is null" from the mapper match; any operator not listed
        // here, such as "IN", yields null.
        switch (sqlOperator.toUpperCase()) {
            case "=":
                return buildEqualsExpression(column, value);
            case "!=":
                return buildNotEqualsExpression(column, value);
            case ">":
                return buildGreaterThanExpression(column, value);
            case ">=":
                return buildGreaterThanOrEqualsExpression(column, value);
            case "<":
                return buildLessThanExpression(column, value);
            case "<=":
                return buildLessThanOrEqualsExpression(column, value);
            case "LIKE":
                return buildLikeExpression(column, value);
            case "IS NULL":
                return buildIsNullExpression(column);
            case "IS NOT NULL":
                return buildIsNotNullExpression(column);
            default:
                return null;
        }
    }

    /**
     * 构建等于表达式
     * 不支持的列类型返回null
     */
    @SuppressWarnings("unchecked")
    private BooleanExpression buildEqualsExpression(Path<?> column, Object value) {
        // For string columns the value's toString text is bound as a constant; a null value throws
        // NullPointerException here.
        if (column instanceof StringPath) {
            StringPath stringColumn = (StringPath) column;
            String strValue = value.toString();
            return Expressions.booleanOperation(Ops.EQ, stringColumn,
                Expressions.constant(strValue));
        } else if (column instanceof NumberPath && value instanceof Number) {
            // A numeric column is compared only with a Number value, whose text is inlined through
            // a template, so 42 becomes the SQL fragment 42; a numeric column given the String
            // "42" falls through to null.
            NumberPath<?> numberColumn = (NumberPath<?>) column;
            return Expressions.booleanOperation(Ops.EQ, numberColumn,
                Expressions.stringTemplate(String.valueOf(value)));
        }
        // 上层调用应该检查返回值
        return null;
    }

    /**
     * 构建不等于表达式
     */
    @SuppressWarnings("unchecked")
    private BooleanExpression buildNotEqualsExpression(Path<?> column, Object value) {
        // Mirrors buildEqualsExpression with Ops.NE: same column/value type pairs and same null
        // handling.
        if (column instanceof StringPath) {
            StringPath stringColumn = (StringPath) column;
            String strValue = value.toString();
            return Expressions.booleanOperation(Ops.NE, stringColumn,
                Expressions.constant(strValue));
        } else if (column instanceof NumberPath && value instanceof Number) {
            NumberPath<?> numberColumn = (NumberPath<?>) column;
            return Expressions.booleanOperation(Ops.NE, numberColumn,
                Expressions.stringTemplate(String.valueOf(value)));
        }
        return null;
    }

    /**
     * 构建大于表达式
     */
    @SuppressWarnings("unchecked")
    private BooleanExpression buildGreaterThanExpression(Path<?> column, Object value) {
        // Numeric comparison needs both a NumberPath column and a Number value. Otherwise only a
        // BeanPath column is compared, rendered through a "{0}" template against value as a
        // constant; StringPath and NumberPath are not BeanPath, so a string column, or a numeric
        // column with a non-Number value, yields null.
        if (column instanceof NumberPath && value instanceof Number) {
            NumberPath<?> numberColumn = (NumberPath<?>) column;
            return Expressions.booleanOperation(Ops.GT, numberColumn,
                Expressions.stringTemplate(String.valueOf(value)));
        } else if (column instanceof BeanPath) {
            // 日期或其他类型，使用通用表达式
            return Expressions.booleanOperation(Ops.GT,
                Expressions.stringTemplate("{0}", column),
                Expressions.constant(value));
        }
        return null;
    }

    /**
     * 构建大于等于表达式
     */
    @SuppressWarnings("unchecked")
    private BooleanExpression buildGreaterThanOrEqualsExpression(Path<?> column, Object value) {
        // Same column/value rules as buildGreaterThanExpression, with Ops.GOE (>=).
        if (column instanceof NumberPath && value instanceof Number) {
            NumberPath<?> numberColumn = (NumberPath<?>) column;
            return Expressions.booleanOperation(Ops.GOE, numberColumn,
                Expressions.stringTemplate(String.valueOf(value)));
        } else if (column instanceof BeanPath) {
            return Expressions.booleanOperation(Ops.GOE,
                Expressions.stringTemplate("{0}", column),
                Expressions.constant(value));
        }
        return null;
    }

    /**
     * 构建小于表达式
     */
    @SuppressWarnings("unchecked")
    private BooleanExpression buildLessThanExpression(Path<?> column, Object value) {
        // Same rules as the greater-than builder, with Ops.LT.
        if (column instanceof NumberPath && value instanceof Number) {
            NumberPath<?> numberColumn = (NumberPath<?>) column;
            return Expressions.booleanOperation(Ops.LT, numberColumn,
                Expressions.stringTemplate(String.valueOf(value)));
        } else if (column instanceof BeanPath) {
            return Expressions.booleanOperation(Ops.LT,
                Expressions.stringTemplate("{0}", column),
                Expressions.constant(value));
        }
        return null;
    }

    /**
     * 构建小于等于表达式
     */
    @SuppressWarnings("unchecked")
    private BooleanExpression buildLessThanOrEqualsExpression(Path<?> column, Object value) {
        // Same rules as the greater-than builder, with Ops.LOE (<=).
        if (column instanceof NumberPath && value instanceof Number) {
            NumberPath<?> numberColumn = (NumberPath<?>) column;
            return Expressions.booleanOperation(Ops.LOE, numberColumn,
                Expressions.stringTemplate(String.valueOf(value)));
        } else if (column instanceof BeanPath) {
            return Expressions.booleanOperation(Ops.LOE,
                Expressions.stringTemplate("{0}", column),
                Expressions.constant(value));
        }
        return null;
    }

    /**
     * 构建LIKE表达式
     */
    @SuppressWarnings("unchecked")
    private BooleanExpression buildLikeExpression(Path<?> column, Object value) {
        // LIKE is built only for string columns; value.toString() is matched as a substring, and a
        // null value throws NullPointerException.
        if (column instanceof StringPath) {
            StringPath stringColumn = (StringPath) column;
            // contains 转义模式中的 %、_ 并在两侧加 %
            return stringColumn.contains(value.toString());
        }
        return null;
    }

    /**
     * 构建IS NULL表达式
     */
    @SuppressWarnings("unchecked")
    private BooleanExpression buildIsNullExpression(Path<?> column) {
        // IS NULL ignores any value and is built only for string and numeric columns; other path
        // types return null.
        if (column instanceof StringPath) {
            StringPath stringColumn = (StringPath) column;
            return stringColumn.isNull();
        } else if (column instanceof NumberPath) {
            NumberPath<?> numberColumn = (NumberPath<?>) column;
            return numberColumn.isNull();
        }
        return null;
    }

    /**
     * 构建IS NOT NULL表达式
     */
    @SuppressWarnings("unchecked")
    private BooleanExpression buildIsNotNullExpression(Path<?> column) {
        // Counterpart of buildIsNullExpression, with the same column-type limits.
        if (column instanceof StringPath) {
            StringPath stringColumn = (StringPath) column;
            return stringColumn.isNotNull();
        } else if (column instanceof NumberPath) {
            NumberPath<?> numberColumn = (NumberPath<?>) column;
            return numberColumn.isNotNull();
        }
        return null;
    }
}
