/*
 * Turns a fusion group of filter, calculated-field and sort vertices into one SQL statement over
 * the input table, runs it, and reports the table it fills. validateConfig checks each vertex's
 * config type before execution. doExecute calls buildFusedSql, which reads the input table's
 * column types and collects configs from the vertices in list order. It then adds calculated
 * columns to the SELECT, ANDs the filter trees into a WHERE, and appends an ORDER BY only from a
 * sort that is the last vertex. The output table name comes from the fusion group rather than the
 * outputTable argument, and cleanup drops that same table. Calculated fields go through a fallback
 * chain: verbatim text for CASE/COALESCE-like input, then the expression handler, a column lookup,
 * a single binary-operator split, a function form, and finally a constant.
 */
package com.dornemex.abi.etl.batch.operators;

import com.dornemex.abi.etl.batch.api.ErrorCode;
import com.dornemex.abi.etl.batch.api.TransformContext;
import com.dornemex.abi.etl.batch.api.TransformResult;
import com.dornemex.abi.etl.batch.config.CalculatedFieldConfig;
import com.dornemex.abi.etl.batch.config.FilterConfig;
import com.dornemex.abi.etl.batch.config.SortConfig;
import com.dornemex.abi.etl.batch.exception.TransformException;
import com.dornemex.abi.etl.batch.fusion.FusedOperatorConfig;
import com.dornemex.abi.etl.batch.fusion.FusionGroup;
import com.dornemex.abi.etl.batch.querydsl.DynamicRelationalPath;
import com.dornemex.abi.etl.batch.querydsl.QueryDslExpressionHandler;
import com.dornemex.abi.etl.batch.querydsl.QueryDslSqlGenerator;
import com.dornemex.abi.etl.batch.runtime.Vertex;
import com.dornemex.abi.etl.batch.util.FieldReferenceParser;
import com.dornemex.abi.etl.batch.util.FilterNodeSqlGenerator;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Order;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 融合操作符
 *
 * 将融合组内的过滤、计算字段与排序算子合并为一条 SQL（SELECT/WHERE/ORDER BY）执行
 */
public class FusedOperator extends AbstractQueryDslOperator {

    @Override
    protected String getOperatorPrefix() {
        return "fused";
    }

    @Override
    protected Class<?> getSupportedConfigType() {
        return FusedOperatorConfig.class;
    }

    @Override
    protected void validateConfig(Object configObj) throws TransformException {
        // The cast assumes the config is a FusedOperatorConfig, the type reported by
        // getSupportedConfigType.
        FusedOperatorConfig config = (FusedOperatorConfig) configObj;
        FusionGroup fusionGroup = config.getFusionGroup();

        // A missing group, or one whose isValid check fails, rejects the whole config before any
        // vertex is inspected.
        if (fusionGroup == null || !fusionGroup.isValid()) {
            throw new TransformException(ErrorCode.FUSED_CONFIG_INVALID,
                ErrorCode.FUSED_CONFIG_INVALID.getDefaultMessage());
        }

        // 验证算子配置
        for (Vertex vertex : fusionGroup.getVertices()) {
            // Vertices with a null config skip the type check entirely.
            if (vertex.getConfig() != null) {
                validateVertexConfig(vertex);
            }
        }
    }

    /**
     * 验证顶点配置
     */
    private void validateVertexConfig(Vertex vertex) throws TransformException {
        Object config = vertex.getConfig();

        // Only the Java type of each config is checked, not its contents. UNION rejects the whole
        // group. SOURCE, OUTPUT and TRANSFORM pass here and later fall into the default branch of
        // buildFusedSql, so they add nothing to the SQL. Any other type fails with its name in the
        // message.
        switch (vertex.getType()) {
            case FILTER:
                if (!(config instanceof FilterConfig)) {
                    throw new TransformException(ErrorCode.INVALID_CONFIG, "Invalid FilterConfig");
                }
                break;
            case CALCULATED_FIELD:
                if (!(config instanceof CalculatedFieldConfig)) {
                    throw new TransformException(ErrorCode.INVALID_CONFIG, "Invalid CalculatedFieldConfig");
                }
                break;
            case SORT:
                if (!(config instanceof SortConfig)) {
                    throw new TransformException(ErrorCode.INVALID_CONFIG, "Invalid SortConfig");
                }
                break;
            case UNION:
                throw new TransformException(ErrorCode.FUSED_UNSUPPORTED_TYPE,
                    "UNION cannot be part of fusion group");
            case SOURCE:
            case OUTPUT:
            case TRANSFORM:
                // 显式允许的类型
                break;
            default:
                throw new TransformException(ErrorCode.FUSED_UNSUPPORTED_TYPE,
                    ErrorCode.FUSED_UNSUPPORTED_TYPE.formatMessage(vertex.getType().toString()));
        }
    }

    @Override
    protected TransformResult doExecute(TransformContext context, Object configObj,
                                       String inputTable, String outputTable) throws Exception {
        FusedOperatorConfig config = (FusedOperatorConfig) configObj;
        FusionGroup group = config.getFusionGroup();

        // 使用配置中的输出表名（而不是参数传入的）
        String finalOutputTable = group.getOutputTableName();

        // 构建融合 SQL
        String sql = buildFusedSql(context.getConnection(), inputTable, finalOutputTable, group);
        // The output table name is passed into select(), so the generated statement is what fills
        // the table that is read back below.
        LOG.debug("[ETL][FusedOperator] SQL: {}", sql);

        // 执行融合 SQL
        try (Statement stmt = context.getConnection().createStatement()) {
            // Row count and column names are read from finalOutputTable on the same connection
            // after execute, so they describe what this statement produced.
            stmt.execute(sql);

            // 获取行数
            long rowCount = getRowCount(context.getConnection(), finalOutputTable);

            // 获取输出列信息
            List<String> columns = getColumnNames(context.getConnection(), finalOutputTable);

            TransformResult result = new TransformResult();
            result.setOutputTableName(finalOutputTable);
            result.setRowCount(rowCount);
            result.setColumns(columns);

            return result;
        } catch (SQLException e) {
            // SQLExceptions from the execute or from the read-back are wrapped with
            // FUSED_EXECUTION_ERROR and keep their cause. Other exceptions propagate unchanged,
            // because doExecute declares Exception.
            throw new TransformException(ErrorCode.FUSED_EXECUTION_ERROR,
                ErrorCode.FUSED_EXECUTION_ERROR.getDefaultMessage(), e);
        }
    }

    @Override
    public void cleanup(TransformContext context, Object configObj) {
        // With no context or no config there is no connection or table name to work with, so
        // nothing is dropped.
        if (context == null || configObj == null) {
            return;
        }

        // Any failure here is swallowed, including a NullPointerException from a null group or
        // connection.
        try {
            FusedOperatorConfig config = (FusedOperatorConfig) configObj;
            FusionGroup group = config.getFusionGroup();
            // This is the same group table name that doExecute wrote to, so cleanup removes
            // exactly that output.
            String tableName = group.getOutputTableName();

            if (tableName != null) {
                try (Statement stmt = context.getConnection().createStatement()) {
                    stmt.execute("DROP TABLE IF EXISTS " + tableName);
                }
            }
        } catch (Exception e) {
            // 忽略清理错误
        }
    }

    /**
     * 构建融合 SQL
     * 使用QueryDSL SQLQuery构建
     */
    private String buildFusedSql(Connection connection,
                                String inputTable,
                                String outputTable,
                              FusionGroup group) throws Exception {
        // 使用原始表名查询列类型
        Map<String, String> columnTypes = getTableColumnsWithTypes(connection, inputTable);

        // 创建 SqlGenerator
        QueryDslSqlGenerator sqlGenerator = createSqlGenerator(connection, inputTable);

        // 设置源表列定义，确保 SELECT * 能正确展开所有列
        List<QueryDslSqlGenerator.ColumnDefinition> columns = new ArrayList<>();
        // Column definitions come from the input table's metadata in the map's iteration order.
        // They are registered before getSourceTable is read, so the path and allColumns both know
        // these columns.
        for (Map.Entry<String, String> entry : columnTypes.entrySet()) {
            columns.add(new QueryDslSqlGenerator.ColumnDefinition(entry.getKey(), entry.getValue()));
        }
        sqlGenerator.setSourceColumns(columns);

        DynamicRelationalPath tablePath = sqlGenerator.getSourceTable();

        // The handler shares the path and type map that the filter generator later receives, so
        // all parts of the query resolve columns against the input table.
        QueryDslExpressionHandler expressionHandler = createExpressionHandler(tablePath, columnTypes);

        // 收集算子配置
        List<FilterConfig> filterConfigs = new ArrayList<>();
        List<CalculatedFieldConfig> calcConfigs = new ArrayList<>();
        SortConfig sortConfig = null;

        List<Vertex> vertices = group.getVertices();
        // An index loop is used because a SORT's position decides whether it applies. For example,
        // with [FILTER, CALCULATED_FIELD, SORT] the sort at index 2 equals size-1 and is used.
        // With [FILTER, SORT, CALCULATED_FIELD] it sits at index 1 and is dropped. Filters all
        // land in one WHERE over source columns, whatever their position relative to calculated
        // fields.
        for (int i = 0; i < vertices.size(); i++) {
            Vertex vertex = vertices.get(i);
            switch (vertex.getType()) {
                case FILTER:
                    FilterConfig fc = (FilterConfig) vertex.getConfig();
                    if (fc != null) {
                        filterConfigs.add(fc);
                    }
                    break;
                case CALCULATED_FIELD:
                    calcConfigs.add((CalculatedFieldConfig) vertex.getConfig());
                    break;
                case SORT:
                    // 只有位于最后的 SORT 生效
                    if (i == vertices.size() - 1) {
                        sortConfig = (SortConfig) vertex.getConfig();
                    }
                    break;
                default:
                    break;
            }
        }

        // 构建 SELECT 查询
        QueryDslSqlGenerator.SelectQueryBuilder selectBuilder = sqlGenerator.select(outputTable);
        // Source columns come first, then calculated fields in config order, so the output column
        // order is fixed by this sequence.
        selectBuilder.allColumns(); // 展开为实际列名，而非 *

        // 处理计算字段
        for (CalculatedFieldConfig calcConfig : calcConfigs) {
            for (CalculatedFieldConfig.CalculatedField field : calcConfig.getCalculatedFields()) {
                Expression<?> calcExpr = buildCalculatedExpression(tablePath, expressionHandler, field);
                // A field whose expression resolves to null is left out of the SELECT without an
                // error.
                if (calcExpr != null) {
                    selectBuilder.expression(calcExpr, field.getName());
                }
            }
        }

        // 处理 WHERE 条件
        BooleanExpression whereClause = buildQueryDslWhereClause(filterConfigs, expressionHandler, columnTypes, tablePath.getTableName());
        // whereClause is null when no filter config produced an expression, and then no WHERE is
        // emitted.
        if (whereClause != null) {
            selectBuilder.where(whereClause);
        }

        // 处理 ORDER BY
        if (sortConfig != null) {
            // Sort items naming columns that are unknown to the source path are dropped by
            // buildOrderSpecifiers.
            List<OrderSpecifier<?>> orderSpecs = buildOrderSpecifiers(sortConfig, tablePath);
            for (OrderSpecifier<?> orderSpec : orderSpecs) {
                selectBuilder.orderBy(orderSpec);
            }
        }

        // 生成 SQL
        String sql = selectBuilder.build();

        return sql;
    }

    /**
     * 直接返回 SQL，不做参数内联
     */
    private String inlineParameters(String sql, SQLQuery<?> query) {
        return sql;
    }

    /**
     * QueryDSL 构建 WHERE 子句（多个 FilterConfig）
     */
    private BooleanExpression buildQueryDslWhereClause(List<FilterConfig> filterConfigs,
                                                      QueryDslExpressionHandler handler,
                                                      Map<String, String> columnTypes,
                                                      String tableName) {
        // An empty list means no WHERE at all rather than an always-true condition.
        if (filterConfigs.isEmpty()) {
            return null;
        }

        // 使用 FilterNodeSqlGenerator 生成多条件 AND 表达式
        FilterNodeSqlGenerator generator = new FilterNodeSqlGenerator();
        BooleanExpression combined = null;

        for (FilterConfig fc : filterConfigs) {
            // Null or empty configs, and configs whose generator result is null, are skipped. For
            // example, with three configs where the second yields null, the result is first AND
            // third.
            if (fc != null && !fc.isEmpty()) {
                BooleanExpression expr = generator.generateExpression(fc.getRoot(), columnTypes, tableName);
                if (expr != null) {
                    combined = (combined == null) ? expr : combined.and(expr);
                }
            }
        }
        return combined;
    }

    /**
     * QueryDSL 构建 ORDER BY 子句
     */
    private List<OrderSpecifier<?>> buildOrderSpecifiers(SortConfig sortConfig, DynamicRelationalPath tablePath) {
        List<OrderSpecifier<?>> orderSpecifiers = new ArrayList<>();
        // A null or empty sort config yields an empty list, so no ORDER BY is added.
        if (sortConfig == null || sortConfig.getSortItems() == null || sortConfig.getSortItems().isEmpty()) {
            return orderSpecifiers;
        }

        for (SortConfig.SortItem item : sortConfig.getSortItems()) {
            Path<?> column = tablePath.getColumn(item.getField());
            if (column != null) {
                // Direction is compared to DESC ignoring case. Any other value, including null,
                // sorts ascending.
                if ("DESC".equalsIgnoreCase(item.getDirection())) {
                    // The raw cast bridges Path<?> to the Expression type that the OrderSpecifier
                    // constructor needs.
                    orderSpecifiers.add(new OrderSpecifier(Order.DESC, (com.querydsl.core.types.Expression) column));
                } else {
                    orderSpecifiers.add(new OrderSpecifier(Order.ASC, (com.querydsl.core.types.Expression) column));
                }
            }
        }
        return orderSpecifiers;
    }

    /**
     * 构建计算字段表达式（用于 SELECT 子句）
     */
    private Expression<?> buildCalculatedExpression(DynamicRelationalPath tablePath,
                                                     QueryDslExpressionHandler handler,
                                                     CalculatedFieldConfig.CalculatedField field) {
        // 使用 FieldReferenceParser 解析表达式中的字段引用
        String expression = FieldReferenceParser.parseExpression(field.getExpression());
        String dataType = field.getDataType();

        // 优先判断 CASE/COALESCE 表达式（避免被识别为列名）
        String upperExpr = expression.toUpperCase().trim();
        // The check runs on upper-cased, trimmed text. It matches a leading "CASE ", or COALESCE,
        // "WHEN " or " IN " anywhere in the text. The text is then emitted verbatim after
        // collapsing whitespace. For example, "CASE WHEN a>0\n  THEN 1 END" with dataType "int"
        // becomes "CAST(CASE WHEN a>0 THEN 1 END AS INTEGER)".
        if (upperExpr.startsWith("CASE ") ||
            upperExpr.contains("COALESCE") ||
            upperExpr.contains("WHEN ") ||
            upperExpr.contains(" IN ")) {
            String normalizedExpr = expression.trim().replaceAll("\\s+", " ");
            String castType = getSqlCastType(dataType);
            // castType is null only for a null dataType. It is "" for an empty one, which is why
            // both cases skip the CAST.
            if (castType != null && !castType.isEmpty()) {
                return Expressions.stringTemplate("CAST(" + normalizedExpr + " AS " + castType + ")");
            }
            return Expressions.stringTemplate(normalizedExpr);
        }

        // 尝试使用 QueryDSL 解析器解析运算符表达式（如 field1 + field2）
        Expression<?> parsedExpr = handler.parseCalculatedFieldExpression(expression, "", dataType);
        // A handler result is used first and wrapped in a CAST unless the dataType is blank.
        if (parsedExpr != null) {
            return applyCastIfNeeded(parsedExpr, dataType);
        }

        // 尝试直接作为列名处理
        Path<?> column = tablePath.getColumn(expression);
        // Here the whole expression text is tried as a single column name.
        if (column != null) {
            return applyCastIfNeeded(column, dataType);
        }

        // 检查是否包含数学运算符（+、-、*、/）
        if (containsMathOperator(expression)) {
            // buildMathExpression can return null, in which case the caller omits this field.
            return buildMathExpression(tablePath, expression, dataType);
        }

        // 尝试判断表达式类型
        if (expression.contains("(")) {
            // 可能是函数调用，如 ABS(field)
            return buildFunctionExpression(tablePath, expression, dataType);
        } else if (expression.startsWith("CASE") || expression.startsWith("case")) {
            // CASE 表达式，使用 stringTemplate（应该在前面已处理，这里是兜底）
            String normalizedExpr = expression.trim().replaceAll("\\s+", " ");
            String castType = getSqlCastType(dataType);
            if (castType != null && !castType.isEmpty()) {
                return Expressions.stringTemplate("CAST(" + normalizedExpr + " AS " + castType + ")");
            }
            return Expressions.stringTemplate(normalizedExpr);
        } else {
            // 简单常量值，直接创建常量
            return Expressions.constant(expression);
        }
    }

    /**
     * 检查表达式是否包含数学运算符
     */
    private boolean containsMathOperator(String expression) {
        // Any occurrence counts, including one inside a quoted literal such as "'a-b'".
        // parseBinaryOperation then finds no split point and keeps the text whole.
        return expression.contains("+") || expression.contains("-") ||
               expression.contains("*") || expression.contains("/");
    }

    /**
     * 构建数学运算表达式
     */
    private Expression<?> buildMathExpression(DynamicRelationalPath tablePath, String expression, String dataType) {
        // 简单处理单运算符情况，如 field1 + field2
        if (expression.contains("+")) {
            // The first operator found in the order +, -, *, / is the one split on. For example,
            // "\"price\" * 2" with dataType "decimal" becomes "CAST({0} * {1} AS DECIMAL)" with
            // the price column and 2.
            return parseBinaryOperation(tablePath, expression, "+", dataType);
        } else if (expression.contains("-")) {
            return parseBinaryOperation(tablePath, expression, "-", dataType);
        } else if (expression.contains("*")) {
            return parseBinaryOperation(tablePath, expression, "*", dataType);
        } else if (expression.contains("/")) {
            return parseBinaryOperation(tablePath, expression, "/", dataType);
        }
        return null;
    }

    /**
     * 解析二元运算表达式
     */
    private Expression<?> parseBinaryOperation(DynamicRelationalPath tablePath,
                                                String expression,
                                                String operator,
                                                String dataType) {
        // 只在单引号字符串之外拆分；运算符只出现在字符串内时整体原样使用
        String[] parts = expression.split("\\" + operator + "(?=(?:[^']*'[^']*')*[^']*$)", 2);
        // A single part means the operator appeared only inside quotes. For example, "'a-b'" is
        // emitted as the template 'a-b', cast if a dataType is given.
        if (parts.length != 2) {
            return applyCastIfNeeded(Expressions.stringTemplate(expression), dataType);
        }

        String leftField = parts[0].trim();
        String rightField = parts[1].trim();

        Expression<?> left = getColumnOrConstant(tablePath, leftField);
        Expression<?> right = getColumnOrConstant(tablePath, rightField);

        if (left != null && right != null) {
            String opSymbol = getOperatorSymbol(operator);
            String castType = getSqlCastType(dataType);
            String castPrefix = "";
            String castSuffix = "";
            if (castType != null && !castType.isEmpty()) {
                castPrefix = "CAST(";
                castSuffix = " AS " + castType + ")";
            }
            // {0} and {1} are bound to left and right, so columns render as identifiers and
            // constants as literals.
            return Expressions.stringTemplate(castPrefix + "{0} " + opSymbol + " {1}" + castSuffix, left, right);
        }

        return null;
    }

    /**
     * 获取运算符符号
     */
    private String getOperatorSymbol(String operator) {
        // Maps the split operator back to its SQL symbol. Anything unrecognised yields an empty
        // string.
        switch (operator) {
            case "+": return "+";
            case "-": return "-";
            case "*": return "*";
            case "/": return "/";
            default: return "";
        }
    }

    /**
     * 获取 SQL CAST 类型名称
     */
    private String getSqlCastType(String dataType) {
        if (dataType == null) {
            return null;
        }

        // Lower-casing makes "INT" and "int" equivalent. Unknown names pass through upper-cased,
        // for example "smallint" becomes "SMALLINT", and "" stays "" so callers can skip the CAST.
        switch (dataType.toLowerCase()) {
            case "varchar":
            case "string":
                return "VARCHAR";
            case "integer":
            case "int":
                return "INTEGER";
            case "bigint":
            case "long":
                return "BIGINT";
            case "double":
            case "float":
            case "number":
                return "DOUBLE";
            case "decimal":
                return "DECIMAL";
            case "boolean":
                return "BOOLEAN";
            case "date":
                return "DATE";
            case "timestamp":
                return "TIMESTAMP";
            default:
                return dataType.toUpperCase();
        }
    }

    /**
     * 应用类型转换（如果需要）
     */
    private Expression<?> applyCastIfNeeded(Expression<?> expr, String dataType) {
        // With a non-blank dataType, getSqlCastType never returns null, so a CAST is always
        // applied past this check.
        if (dataType == null || dataType.trim().isEmpty()) {
            return expr;
        }

        String castType = getSqlCastType(dataType);
        if (castType != null) {
            return Expressions.stringTemplate("CAST({0} AS " + castType + ")", expr);
        }

        return expr;
    }

    /**
     * 获取列或常量表达式
     */
    private Expression<?> getColumnOrConstant(DynamicRelationalPath tablePath, String field) {
        // 字段引用已由 FieldReferenceParser 转为双引号标识符，去掉引号后按列名查找
        Path<?> column = tablePath.getColumn(field.startsWith("\"") && field.endsWith("\"") && field.length() > 1
                ? field.substring(1, field.length() - 1).replace("\"\"", "\"") : field);
        // The lookup strips one pair of surrounding double quotes and turns doubled quotes into
        // one. For example, "\"unit\"\"s\"" is looked up as unit"s, while unquoted text is looked
        // up as is.
        if (column != null) {
            return column;
        }

        // 尝试作为常量
        try {
            // Text with a dot must parse as a BigDecimal, such as "1.5"; other text must parse as
            // a long, such as "42". Either is emitted unquoted. Anything else, such as "abc",
            // "1e3" or "1.2.3", throws NumberFormatException and becomes a quoted string with its
            // single quotes doubled.
            if (field.contains(".")) {
                new java.math.BigDecimal(field);
                return Expressions.stringTemplate(field);
            }
            Long.parseLong(field);
            return Expressions.stringTemplate(field);
        } catch (NumberFormatException ex) {
            // 作为字符串常量
            return Expressions.stringTemplate("'" + escapeSqlString(field) + "'");
        }
    }

    /**
     * 构建函数表达式
     */
    private Expression<?> buildFunctionExpression(DynamicRelationalPath tablePath,
                                                  String expression,
                                                  String dataType) {
        // 简化的函数处理，如 ABS(field)
        String upperExpr = expression.toUpperCase();

        // ABS is recognised regardless of case. Its argument goes through getColumnOrConstant, so
        // quoted identifiers and numbers both work, and the dataType is not applied to the ABS
        // result.
        if (upperExpr.startsWith("ABS(")) {
            String inner = extractFunctionArgument(expression);
            Expression<?> innerExpr = getColumnOrConstant(tablePath, inner);
            if (innerExpr != null) {
                return Expressions.stringTemplate("ABS({0})", innerExpr);
            }
        }

        // 其他函数：参数为列名时取该列，否则作为常量
        if (expression.contains("(")) {
            // For any other function form, only a plain column-name argument is used. For example,
            // "UPPER(city)" yields the city column, cast if a dataType is given, and the function
            // name is not emitted.
            String fieldName = extractFunctionArgument(expression);
            Path<?> column = tablePath.getColumn(fieldName);
            if (column != null) {
                return applyCastIfNeeded(column, dataType);
            }
        }

        // When neither form resolves, the whole expression text becomes a constant value.
        return Expressions.constant(expression);
    }

    /**
     * 提取函数参数
     */
    private String extractFunctionArgument(String expression) {
        // The argument runs from the first '(' to the last ')', so "ROUND(ABS(x))" yields
        // "ABS(x)". With no '(' start is 0, and with no ')' after it the input is returned
        // unchanged.
        int start = expression.indexOf('(') + 1;
        int end = expression.lastIndexOf(')');
        if (start > 0 && end > start) {
            return expression.substring(start, end).trim();
        }
        return expression;
    }

    /**
     * SQL 字符串转义
     */
    private String escapeSqlString(String value) {
        // A null value becomes an empty string. Single quotes are doubled, so O'Brien becomes
        // O''Brien inside the surrounding quotes.
        if (value == null) {
            return "";
        }
        return value.replace("'", "''");
    }

}
