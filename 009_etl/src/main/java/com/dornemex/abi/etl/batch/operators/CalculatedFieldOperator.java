/*
 * Adds computed columns to a table by running one CREATE TABLE … AS SELECT that keeps every input
 * column and appends one expression per configured field. validateConfig rejects empty field
 * lists, names and expressions, and doExecute then takes the strict or the fault-tolerant path
 * depending on the context. The strict path resolves each expression through a fixed chain: CASE
 * or function call, plain column, arithmetic split, expression handler, then constant. The
 * fault-tolerant path builds plain SQL text instead. It first probes each field with a LIMIT 0
 * query, replaces failing fields with typed NULLs, and after a successful CREATE adds their names
 * to the context's error columns.
 */
package com.dornemex.abi.etl.batch.operators;

import com.dornemex.abi.etl.batch.api.ErrorCode;
import com.dornemex.abi.etl.batch.api.TransformContext;
import com.dornemex.abi.etl.batch.api.TransformResult;
import com.dornemex.abi.etl.batch.config.CalculatedFieldConfig;
import com.dornemex.abi.etl.batch.exception.TransformException;
import com.dornemex.abi.etl.batch.functions.DuckDBFunctionProcessor;
import com.dornemex.abi.etl.batch.functions.SqlContext;
import com.dornemex.abi.etl.batch.querydsl.DynamicRelationalPath;
import com.dornemex.abi.etl.batch.querydsl.QueryDslExpressionHandler;
import com.dornemex.abi.etl.batch.querydsl.QueryDslSqlGenerator;
import com.dornemex.abi.etl.batch.util.FieldReferenceParser;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.dsl.Expressions;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算字段算子
 * 
 * 支持基于现有字段的计算表达式，生成新字段
 * 
 * 支持的表达式类型：
 * - 算术运算: fieldA + fieldB, fieldA * 1.1
 * - 函数调用: ROUND(price, 2), ABS(value)
 * - 条件表达式: CASE WHEN quantity > 10 THEN '高' ELSE '低' END
 * 
 */
public class CalculatedFieldOperator extends AbstractQueryDslOperator {
    
    private static final Logger LOG = LoggerFactory.getLogger(CalculatedFieldOperator.class);
    
    @Override
    protected String getOperatorPrefix() {
        return "calc";
    }
    
    @Override
    protected Class<?> getSupportedConfigType() {
        // validateConfig and doExecute cast config straight to CalculatedFieldConfig, so they
        // depend on the object being of this type; any other type fails with ClassCastException.
        return CalculatedFieldConfig.class;
    }
    
    @Override
    protected void validateConfig(Object config) throws TransformException {
        CalculatedFieldConfig calcConfig = (CalculatedFieldConfig) config;
        
        // Rejecting an empty list here means neither execution path ever builds a SELECT that adds
        // no computed columns.
        if (calcConfig.getCalculatedFields() == null || calcConfig.getCalculatedFields().isEmpty()) {
            throw new TransformException(ErrorCode.CALC_FIELDS_EMPTY,
                ErrorCode.CALC_FIELDS_EMPTY.getDefaultMessage());
        }
        
        // Every field needs a name and an expression that are not blank, and whitespace-only text
        // counts as blank because of trim(). The data type is optional: when it is blank, both
        // paths skip the CAST.
        for (CalculatedFieldConfig.CalculatedField field : calcConfig.getCalculatedFields()) {
            if (field.getName() == null || field.getName().trim().isEmpty()) {
                throw new TransformException(ErrorCode.CALC_FIELD_NAME_EMPTY,
                    ErrorCode.CALC_FIELD_NAME_EMPTY.getDefaultMessage());
            }
            
            if (field.getExpression() == null || field.getExpression().trim().isEmpty()) {
                throw new TransformException(ErrorCode.CALC_EXPRESSION_EMPTY,
                    ErrorCode.CALC_EXPRESSION_EMPTY.getDefaultMessage());
            }
        }
    }
    
    @Override
    protected TransformResult doExecute(TransformContext context, Object config,
                                        String inputTable, String outputTable) throws Exception {
        CalculatedFieldConfig calcConfig = (CalculatedFieldConfig) config;

        // The mode is read from the context on every call. Strict mode lets any failure end the
        // step, while fault-tolerant mode turns fields that fail into NULL columns.
        if (context.isFaultTolerant()) {
            return doExecuteFaultTolerant(context, calcConfig, inputTable, outputTable);
        } else {
            return doExecuteStrict(context, calcConfig, inputTable, outputTable);
        }
    }

    /**
     * 严格模式执行
     *
     * 表达式解析失败时抛出 TransformException 终止任务。
     */
    private TransformResult doExecuteStrict(TransformContext context, CalculatedFieldConfig calcConfig,
                                            String inputTable, String outputTable) throws Exception {
        // 1. 获取输入表的列名和数据类型
        Map<String, String> columnTypes = getTableColumnsWithTypes(
            context.getConnection(), inputTable);

        // 2. 使用 QueryDSL SQL Generator 生成 SQL
        QueryDslSqlGenerator sqlGenerator = createSqlGenerator(
            context.getConnection(), inputTable);

        // 3. 配置输入表
        List<QueryDslSqlGenerator.ColumnDefinition> columns = new ArrayList<>();
        // Each input column becomes a name/type definition, in the iteration order of the map
        // returned by getTableColumnsWithTypes.
        for (Map.Entry<String, String> entry : columnTypes.entrySet()) {
            columns.add(new QueryDslSqlGenerator.ColumnDefinition(
                entry.getKey(), entry.getValue()));
        }
        // The columns are registered before getSourceTable and select are called, so the table
        // path used for column lookups in buildCalculatedExpression is built from this generator.
        sqlGenerator.setSourceColumns(columns);

        // 4. 获取动态表路径
        DynamicRelationalPath tablePath = sqlGenerator.getSourceTable();
        QueryDslExpressionHandler expressionHandler = createExpressionHandler(
            tablePath, columnTypes);

        // 5. 构建 SELECT 查询 - 初始：所有原始字段 + 计算字段
        QueryDslSqlGenerator.SelectQueryBuilder selectBuilder = sqlGenerator.select(outputTable);
        // Input columns come first in the output, and the computed columns follow in config order.
        selectBuilder.allColumns();

        // 添加计算字段（使用 QueryDSL 表达式）
        for (CalculatedFieldConfig.CalculatedField field : calcConfig.getCalculatedFields()) {
            // Only FieldReferenceParser rewrites the text on this path. The fault-tolerant path
            // also runs mapFunctionNames on the expression.
            String parsedExpression = FieldReferenceParser.parseExpression(field.getExpression());

            Expression<?> calcExpression = buildCalculatedExpression(
                tablePath,
                expressionHandler,
                parsedExpression,
                field.getDataType()
            );

            // A null expression is dropped without an error, so that field is simply absent from
            // the output table instead of failing the step.
            if (calcExpression != null) {
                selectBuilder.expression(calcExpression, field.getName());
            }
        }

        String createTableSql = selectBuilder.build();
        LOG.debug("[ETL][CalculatedFieldOperator] SQL: {}", createTableSql);

        // 6. 执行创建表
        try (Statement stmt = context.getConnection().createStatement()) {
            // The row count and column list are read back from the new table only after the
            // statement has run, so they show what was actually created.
            stmt.execute(createTableSql);

            // 验证输出表
            long rowCount = getRowCount(context.getConnection(), outputTable);
            List<String> resultColumns = getColumnNames(context.getConnection(), outputTable);

            TransformResult result = new TransformResult();
            result.setOutputTableName(outputTable);
            result.setRowCount(rowCount);
            result.setColumns(resultColumns);

            return result;
        } catch (SQLException e) {
            // Only SQLException is wrapped here, as CALC_EXECUTION_ERROR with the cause kept. A
            // TransformException from buildCalculatedExpression is raised before this try block
            // and propagates unchanged.
            throw new TransformException(ErrorCode.CALC_EXECUTION_ERROR,
                ErrorCode.CALC_EXECUTION_ERROR.getDefaultMessage(), e);
        }
    }

    /**
     * 容错模式执行
     *
     * 两阶段处理：
     * 1. 预校验阶段：逐个验证表达式是否可编译
     *    - 引用错误列的表达式 → 加入 errorFieldNames（输出 NULL）
     *    - 引用同批次其他计算字段的表达式 → 跳过预校验，直接加入 successFields
     *    - 预校验失败 → 加入 errorFieldNames，记录 WARN 日志
     *    - 预校验通过 → 加入 successFields
     * 2. 生成包含成功字段正常计算 + 错误字段输出 NULL 的 SQL（单次执行）
     * 3. 将错误字段添加到 context 的 errorColumns 中
     */
    private TransformResult doExecuteFaultTolerant(TransformContext context,
                                                    CalculatedFieldConfig calcConfig,
                                                    String inputTable, String outputTable) throws Exception {
        // 1. 预校验：逐个验证表达式可编译性
        List<CalculatedFieldConfig.CalculatedField> successFields = new ArrayList<>();
        // Names here end up as NULL columns and are later added to the context's error columns.
        // successFields only records which fields passed, because buildMixedSelectSql works from
        // the full field list.
        List<String> errorFieldNames = new ArrayList<>();

        // 收集同批次所有计算字段名，用于检测字段间依赖
        Set<String> batchFieldNames = new LinkedHashSet<>();
        // All names are collected before the main loop, so a field can be matched against fields
        // declared later in the list as well as earlier ones.
        for (CalculatedFieldConfig.CalculatedField f : calcConfig.getCalculatedFields()) {
            batchFieldNames.add(f.getName());
        }

        for (CalculatedFieldConfig.CalculatedField field : calcConfig.getCalculatedFields()) {
            // 2. 检查是否引用已知错误列 → 跳过预校验
            if (referencesErrorColumn(field.getExpression(), context.getErrorColumns())) {
                // This check runs before the batch-field check. A field that references both an
                // earlier error column and another batch field is therefore still nulled, never
                // trusted unvalidated.
                errorFieldNames.add(field.getName());
                continue;
            }

            // 3. 检查是否引用同批次其他计算字段 → 跳过预校验，直接加入成功列表
            if (referencesBatchField(field.getExpression(), batchFieldNames, field.getName())) {
                // Such fields are not probed because the referenced column does not exist in
                // inputTable, so the LIMIT 0 query would always fail. If one of them is really
                // invalid, the single CREATE below throws CALC_EXECUTION_ERROR even in this mode.
                successFields.add(field);
                continue;
            }

            // 4. 通过 DuckDB 预校验表达式可编译性
            try {
                // Each probe is a separate query against the input table. Any exception, not only
                // SQLException, marks the field as an error.
                validateFieldExpression(context.getConnection(), inputTable, field);
                successFields.add(field);
            } catch (Exception e) {
                LOG.warn("[容错模式] 计算字段 '{}' 验证失败，将输出 NULL。表达式: {}, 原因: {}",
                    field.getName(), field.getExpression(), e.getMessage());
                // Only the name is kept. buildMixedSelectSql looks up each field's declared type
                // again when it writes the NULL cast.
                errorFieldNames.add(field.getName());
            }
        }

        // 5. 生成混合 SELECT SQL（单次构建，错误字段输出 NULL）
        String sql = buildMixedSelectSql(inputTable, outputTable,
            calcConfig.getCalculatedFields(), errorFieldNames);

        try (Statement stmt = context.getConnection().createStatement()) {
            // A failure here aborts the whole step, and control never reaches the error-column
            // registration below.
            stmt.execute(sql);
        } catch (SQLException e) {
            throw new TransformException(ErrorCode.CALC_EXECUTION_ERROR,
                ErrorCode.CALC_EXECUTION_ERROR.getDefaultMessage(), e);
        }

        // 6. 将错误字段添加到 context 的 errorColumns
        context.addErrorColumns(errorFieldNames);

        // 7. 验证输出表
        long rowCount = getRowCount(context.getConnection(), outputTable);
        // Error columns are registered only after the CREATE succeeded, so a failed statement
        // leaves the context unchanged.
        List<String> resultColumns = getColumnNames(context.getConnection(), outputTable);

        TransformResult result = new TransformResult();
        result.setOutputTableName(outputTable);
        result.setRowCount(rowCount);
        result.setColumns(resultColumns);

        return result;
    }

    /**
     * 检查表达式是否引用已知错误列
     */
    private boolean referencesErrorColumn(String expression, Set<String> errorColumns) {
        // Null or empty inputs short-circuit to false without parsing the expression.
        if (expression == null || errorColumns == null || errorColumns.isEmpty()) {
            return false;
        }
        // Only index 1 of each reference array is compared as the field name.
        String[][] refs = FieldReferenceParser.extractAllFieldReferences(expression);
        for (String[] ref : refs) {
            String fieldName = ref[1];
            if (errorColumns.contains(fieldName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查表达式是否引用同批次其他计算字段
     *
     * 如果表达式引用了同批次 SELECT 中定义的列（而非输入表列），
     * 跳过容错预校验（因为列在输入表中不存在），直接加入成功列表。
     *
     * @param expression 表达式
     * @param batchFieldNames 同批次所有计算字段名
     * @param selfName 当前字段名（排除自身引用）
     * @return true 如果引用了同批次其他字段
     */
    private boolean referencesBatchField(String expression, Set<String> batchFieldNames, String selfName) {
        if (expression == null || batchFieldNames == null || batchFieldNames.isEmpty()) {
            return false;
        }
        String[][] refs = FieldReferenceParser.extractAllFieldReferences(expression);
        for (String[] ref : refs) {
            String fieldName = ref[1];
            // The self check matters when a field shares its name with an input column. For
            // example, field "amount" with expression "amount * 2" is not treated as a batch
            // reference, so it still gets probed against the input table.
            if (!fieldName.equals(selfName) && batchFieldNames.contains(fieldName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 通过 DuckDB 验证单个计算字段表达式的可编译性
     *
     * 执行 LIMIT 0 查询，不拉取数据，仅验证语法和类型兼容性。
     */
    private void validateFieldExpression(Connection connection, String inputTable,
                                          CalculatedFieldConfig.CalculatedField field) throws Exception {
        // The same parse and function-name mapping are applied in buildMixedSelectSql, so the
        // probe tests exactly the expression text that is later executed.
        String parsedExpr = FieldReferenceParser.parseExpression(field.getExpression());
        parsedExpr = mapFunctionNames(parsedExpr);

        String dataType = field.getDataType();
        String exprSql;
        if (dataType != null && !dataType.trim().isEmpty()) {
            String castType = getSqlCastType(dataType);
            // Including the CAST lets the probe reject an unknown target type or an impossible
            // conversion. Because LIMIT 0 reads no rows, only errors raised while planning the
            // query can show up, not errors from individual values.
            exprSql = "CAST(" + parsedExpr + " AS " + castType + ")";
        } else {
            exprSql = "(" + parsedExpr + ")";
        }

        // The field name goes through escapeIdentifier, while inputTable is spliced into the SQL
        // as given.
        String validateSql = "SELECT " + exprSql + " AS " + escapeIdentifier(field.getName())
            + " FROM " + inputTable + " LIMIT 0";

        // The result set is opened and closed without being read. executeQuery returning without
        // an exception is the whole test.
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(validateSql)) {
            // 查询成功即表示表达式可编译
        }
    }

    /**
     * 构建混合 SELECT SQL（单次执行）
     *
     * 成功字段正常计算，错误字段注入 NULL。
     * 生成的 SQL 形如:
     * CREATE TABLE tempOut AS SELECT *, (channel + userId) AS calcA, CAST(NULL AS VARCHAR) AS calcB FROM tempIn
     *
     * @param inputTable 输入表
     * @param outputTable 输出表
     * @param allFields 所有计算字段定义
     * @param errorFieldNames 需要输出 NULL 的字段名列表
     * @return CREATE TABLE AS SELECT SQL
     */
    private String buildMixedSelectSql(String inputTable, String outputTable,
                                        List<CalculatedFieldConfig.CalculatedField> allFields,
                                        List<String> errorFieldNames) {
        // Membership is checked by name. If two fields share a name and one of them failed, both
        // are written as NULL.
        Set<String> errorSet = new LinkedHashSet<>(errorFieldNames);

        StringBuilder sb = new StringBuilder();
        // Because SELECT * always comes first, every computed column can start with ", " without a
        // special case for the first one.
        sb.append("CREATE TABLE ").append(outputTable).append(" AS SELECT *");

        for (CalculatedFieldConfig.CalculatedField field : allFields) {
            sb.append(", ");

            if (errorSet.contains(field.getName())) {
                // 错误字段 → 输出 NULL
                String dataType = field.getDataType();
                if (dataType != null && !dataType.trim().isEmpty()) {
                    String castType = getSqlCastType(dataType);
                    sb.append("CAST(NULL AS ").append(castType).append(") AS ")
                      .append(escapeIdentifier(field.getName()));
                } else {
                    // With no declared type, NULL is cast to VARCHAR so the output column still
                    // gets a concrete type.
                    sb.append("CAST(NULL AS VARCHAR) AS ").append(escapeIdentifier(field.getName()));
                }
            } else {
                // 成功字段 → 正常计算
                String parsedExpr = FieldReferenceParser.parseExpression(field.getExpression());
                // The same transformation as validateFieldExpression, so a field that passed its
                // probe is emitted with identical SQL.
                parsedExpr = mapFunctionNames(parsedExpr);
                String dataType = field.getDataType();
                if (dataType != null && !dataType.trim().isEmpty()) {
                    String castType = getSqlCastType(dataType);
                    sb.append("CAST(").append(parsedExpr).append(" AS ").append(castType).append(") AS ")
                      .append(escapeIdentifier(field.getName()));
                } else {
                    // The parentheses match the probe query, so the expression stays a single unit
                    // before the alias.
                    sb.append("(").append(parsedExpr).append(") AS ")
                      .append(escapeIdentifier(field.getName()));
                }
            }
        }

        sb.append(" FROM ").append(inputTable);
        return sb.toString();
    }
    
    /**
     * 构建计算字段表达式
     *
     * @param tablePath 表路径
     * @param handler 表达式处理器
     * @param expression 表达式
     * @param dataType 目标数据类型
     * @return QueryDSL 表达式
     */
    private Expression<?> buildCalculatedExpression(DynamicRelationalPath tablePath,
                                                    QueryDslExpressionHandler handler,
                                                    String expression,
                                                    String dataType) throws TransformException {

        // 1. CASE 表达式或复杂函数调用 → 直接委托给 DuckDBFunctionProcessor 翻译
        if (isComplexExpression(expression)) {
            // The declared dataType is not applied on this branch; the processor's result is
            // returned as is.
            try {
                return DuckDBFunctionProcessor.processFunction(expression, SqlContext.SELECT);
            } catch (TransformException e) {
                // The original expression text is added to the message so the failing field can be
                // identified; the cause is kept.
                throw new TransformException(ErrorCode.FUNCTION_EXECUTION_ERROR,
                    "复杂表达式处理失败: " + expression + ", " + e.getMessage(), e);
            }
        }

        // 2. 简单字段引用（去掉外层双引号后按列名查找）
        String columnName = expression;
        // A quoted name is unquoted, and doubled quotes inside it are reduced to one. For example,
        // "a""b" is looked up as a"b.
        if (columnName.startsWith("\"") && columnName.endsWith("\"")) {
            columnName = columnName.substring(1, columnName.length() - 1).replace("\"\"", "\"");
        }
        // An exact column match wins before any arithmetic check. A column named order-id is
        // therefore returned as a column and is not split at '-'.
        Path<?> column = tablePath.getColumn(columnName);
        if (column != null) {
            return applyCastIfNeeded(column, dataType);
        }

        // 3. 算术表达式
        if (containsMathOperator(expression)) {
            // containsMathOperator returned true, so buildMathExpression finds one of the
            // operators and always delegates to parseBinaryOperation.
            return buildMathExpression(tablePath, expression, dataType);
        }

        // 4. 尝试使用 QueryDSL 表达式处理器解析
        Expression<?> parsedExpr = handler.parseCalculatedFieldExpression(expression, "", dataType);
        // A non-null handler result is wrapped in a CAST when dataType is set. Otherwise the raw
        // text falls through and becomes a constant.
        if (parsedExpr != null) {
            return applyCastIfNeeded(parsedExpr, dataType);
        }

        // 5. 默认返回常量
        return Expressions.constant(expression);
    }

    /**
     * 判断是否为复杂表达式（CASE 或函数调用）
     *
     * 这些表达式应直接交给 DuckDBFunctionProcessor 翻译，
     * 不应该被 QueryDSL 的 buildMathExpression 拆分为 BinaryOperation。
     */
    private boolean isComplexExpression(String expression) {
        // The upper-cased copy is used only for the prefix and regex tests. containsFunctionCall
        // receives the original text.
        String trimmedExpr = expression.trim().toUpperCase();
        // The trailing space is part of the check, so "CASE WHEN …" matches after trim, but "CASE"
        // followed directly by a newline does not.
        if (trimmedExpr.startsWith("CASE ")) return true;
        // 只有以函数名开头后紧跟括号（如 MY_FUNC(...)）时才视为函数调用
        if (DuckDBFunctionProcessor.containsFunctionCall(expression)) {
            // The expression must begin with an identifier followed by '('. "ROUND(price, 2)"
            // qualifies, but "price * ROUND(x, 2)" does not and goes on to the column and
            // arithmetic steps.
            return trimmedExpr.matches("^[A-Z_][A-Z0-9_]*\\s*\\(.*");
        }
        return false;
    }

    /**
     * 对表达式应用 CAST 类型转换（如果指定了目标数据类型）
     */
    private Expression<?> applyCastIfNeeded(Expression<?> expr, String dataType) {
        if (dataType == null || dataType.trim().isEmpty()) {
            return expr;
        }
        // For example, "number" becomes DOUBLE, and a type the switch does not know, such as
        // "hugeint", is passed through as HUGEINT.
        String castType = getSqlCastType(dataType);
        if (castType != null) {
            // The type name is spliced into the template text, and the expression is bound as
            // argument {0}.
            return Expressions.stringTemplate("CAST({0} AS " + castType + ")", expr);
        }
        return expr;
    }

    /**
     * 获取目标类型的 DuckDB SQL 类型名
     */
    private String getSqlCastType(String dataType) {
        // Matching ignores case and accepts aliases. The default branch upper-cases anything else
        // unchanged, so "varchar(20)" becomes VARCHAR(20).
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
     * 检查是否包含数学运算符
     * 注意：只检测算术运算符（+, -, *, /）
     */
    private boolean containsMathOperator(String expression) {
        // This is a plain substring test. A '-' inside a quoted literal like 'a-b', or in a
        // negative number, also counts.
        return expression.contains("+") || expression.contains("-") ||
               expression.contains("*") || expression.contains("/");
    }
    
    /**
     * 构建数学运算表达式
     */
    private Expression<?> buildMathExpression(DynamicRelationalPath tablePath, 
                                              String expression,
                                              String dataType) {
        // 尝试解析简单的二元运算
        if (expression.contains("+")) {
            // Operators are tried in the fixed order + - * /, not by precedence. For example,
            // "price * 2 + tax" splits at '+', giving the left text "price * 2" and the right text
            // "tax".
            return parseBinaryOperation(tablePath, expression, "+", Ops.ADD, dataType);
        }
        if (expression.contains("-")) {
            return parseBinaryOperation(tablePath, expression, "-", Ops.SUB, dataType);
        }
        if (expression.contains("*")) {
            return parseBinaryOperation(tablePath, expression, "*", Ops.MULT, dataType);
        }
        if (expression.contains("/")) {
            return parseBinaryOperation(tablePath, expression, "/", Ops.DIV, dataType);
        }
        
        return null;
    }
    
    /**
     * 解析二元运算
     * 运算结果在指定了目标类型时 CAST 到目标类型
     */
    private Expression<?> parseBinaryOperation(DynamicRelationalPath tablePath, 
                                               String expression,
                                               String operator,
                                               Ops queryDslOp,
                                               String dataType) {
        // 只在单引号字符串之外拆分；运算符只出现在字符串内时整体原样使用
        String[] parts = expression.split(Pattern.quote(operator) + "(?=(?:[^']*'[^']*')*[^']*$)", 2);
        if (parts.length != 2) {
            // With no split outside quotes, the whole text is used as one SQL template, cast when
            // a type is given.
            return applyCastIfNeeded(Expressions.stringTemplate(expression), dataType);
        }

        String leftField = parts[0].trim();
        String rightField = parts[1].trim();

        // Each side is resolved to a column path, or failing that to its raw text as a template,
        // so neither operand is null here.
        Expression<?> left = getColumnOrConstant(tablePath, leftField);
        Expression<?> right = getColumnOrConstant(tablePath, rightField);

        if (left != null && right != null) {
            // 使用 QueryDSL Expressions.stringTemplate 创建计算表达式
            String opSymbol = getOperatorSymbol(queryDslOp);
            // 纯字符串模板构建，避免嵌套 template，CAST 直接作用于计算结果
            String castPrefix = "";
            String castSuffix = "";
            // getSqlCastType returns a type for any non-null dataType. For "number" the template
            // becomes CAST({0} + {1} AS DOUBLE).
            String castType = dataType != null ? getSqlCastType(dataType) : null;
            if (castType != null && !castType.isEmpty()) {
                castPrefix = "CAST(";
                castSuffix = " AS " + castType + ")";
            }
            return Expressions.stringTemplate(castPrefix + "{0} " + opSymbol + " {1}" + castSuffix, left, right);
        }

        return null;
    }
    
    /**
     * 获取列或常量表达式
     */
    private Expression<?> getColumnOrConstant(DynamicRelationalPath tablePath, String field) {
        // 尝试获取列
        Path<?> column = tablePath.getColumn(field);
        if (column != null) {
            return column;
        }
        
        // 作为常量处理
        try {
            // Text that is not a column name, whether numeric or not and with or without a dot, is
            // rendered verbatim through stringTemplate.
            if (field.contains(".")) {
                return Expressions.stringTemplate(field);
            }
            return Expressions.stringTemplate(field);
        } catch (NumberFormatException e) {
            // 非数字作为字符串常量，转义 SQL 字符串中的单引号防注入
            return Expressions.stringTemplate("'" + escapeSqlString(field) + "'");
        }
    }
    
    /**
     * 转义 SQL 字符串中的单引号（' → ''），防止 SQL 注入
     */
    private String escapeSqlString(String value) {
        if (value == null) return "";
        // Null becomes an empty string; otherwise each quote is doubled, so O'Brien becomes
        // O''Brien.
        return value.replace("'", "''");
    }

    /**
     * 将表达式中所有双引号字符串字面量替换为单引号字符串字面量，
     * 避免 DuckDB 将双引号解析为标识符。
     * <p>
     * 逐字符扫描，当遇到单引号状态时跳过其内容（不处理），
     * 当遇到双引号状态时，内容需转换为单引号并对内部单引号转义。
     * 兼容转义单引号（''）和转义双引号（""）。
     */
    private static String normalizeStringLiteralsInExpression(String expression) {
        // The scan rewrites double-quoted text into single-quoted SQL literals and leaves
        // single-quoted literals untouched. For example, "it's" becomes 'it''s'.
        if (expression == null || expression.isEmpty()) {
            return expression;
        }
        StringBuilder result = new StringBuilder(expression.length());
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            if (c == '\'') {
                // 已是单引号字符串，原样输出到下一个单引号
                result.append(c);
                i++;
                while (i < expression.length()) {
                    char sc = expression.charAt(i);
                    result.append(sc);
                    // A quote that is not followed by another quote closes the literal; the
                    // closing quote has already been appended.
                    if (sc == '\'' && (i + 1 >= expression.length() || expression.charAt(i + 1) != '\'')) {
                        i++;
                        break;
                    }
                    // 处理转义的单引号 ''
                    if (sc == '\'' && i + 1 < expression.length() && expression.charAt(i + 1) == '\'') {
                        // A doubled quote inside a literal is copied as both characters and does
                        // not end the literal.
                        result.append(expression.charAt(i + 1));
                        i += 2;
                    } else {
                        i++;
                    }
                }
            } else if (c == '"') {
                // 双引号字符串 → 转为单引号字符串
                i++; // 跳过开头双引号
                // If the closing double quote never appears, the loop runs to the end of the text,
                // and the collected content is still closed with a single quote.
                StringBuilder inner = new StringBuilder();
                while (i < expression.length()) {
                    char dc = expression.charAt(i);
                    if (dc == '"') {
                        // 检查转义
                        if (i + 1 < expression.length() && expression.charAt(i + 1) == '"') {
                            inner.append('"');
                            i += 2;
                        } else {
                            i++;
                            break;
                        }
                    } else {
                        inner.append(dc);
                        i++;
                    }
                }
                // 转义内部单引号为 '' 并包上单引号
                result.append('\'').append(inner.toString().replace("'", "''")).append('\'');
            } else {
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }

    /** ABI 函数名 → DuckDB 标准函数名映射 */
    private static final Map<String, String> FUNCTION_NAME_MAP = new HashMap<>();
    static {
        // Both cases are registered because the regex below is case-sensitive; a mixed-case name
        // such as Split( is left unchanged.
        FUNCTION_NAME_MAP.put("SPLIT", "split_part");
        FUNCTION_NAME_MAP.put("split", "split_part");
        FUNCTION_NAME_MAP.put("LEN", "length");
        FUNCTION_NAME_MAP.put("len", "length");
    }

    /** 将 ABI 函数名替换为 DuckDB 标准函数名 */
    private static String mapFunctionNames(String expression) {
        if (expression == null || expression.isEmpty()) return expression;
        // HashMap order is unspecified, but each key is replaced independently of the others, so
        // order does not change the result.
        for (Map.Entry<String, String> entry : FUNCTION_NAME_MAP.entrySet()) {
            String abiName = entry.getKey();
            // The \b before the name stops matches inside longer names. For example, "len(x)"
            // becomes "length(x)", "strlen(x)" is left alone, and "len (x)" with a space is not
            // matched either.
            String duckdbName = entry.getValue();
            // 仅替换独立函数名+左括号的形式（strlen(、str_split( 等以其结尾的函数名不动）
            expression = expression.replaceAll("\\b" + abiName + "\\(", duckdbName + "(");
        }
        return expression;
    }

    /**
     * 根据目标数据类型获取对应的 Number 类
     */
    private Class<? extends Number> getTargetNumberClass(String dataType) {
        // Null and unrecognized types both fall back to Double.
        if (dataType == null) return Double.class;
        switch (dataType.toLowerCase()) {
            case "integer":
            case "int":
                return Integer.class;
            case "bigint":
            case "long":
                return Long.class;
            case "double":
            case "float":
            case "number":
                return Double.class;
            case "decimal":
                return BigDecimal.class;
            default:
                return Double.class;
        }
    }
    
    /**
     * 构建函数表达式
     */
    private Expression<?> buildFunctionExpression(DynamicRelationalPath tablePath,
                                                  String expression,
                                                  String dataType) {
        // 简化处理：将表达式作为函数调用
        String upperExpr = expression.toUpperCase();
        
        // 处理 ABS 函数
        if (upperExpr.startsWith("ABS(")) {
            // Only the text between the first '(' and the last ')' is resolved, as a column or raw
            // text, and wrapped back in ABS.
            String inner = extractFunctionArgument(expression);
            Expression<?> innerExpr = getColumnOrConstant(tablePath, inner);
            if (innerExpr != null) {
                return Expressions.stringTemplate("ABS({0})", innerExpr);
            }
        }
        
        // 默认返回列表达式（如果存在）或常量
        if (expression.contains("(")) {
            // For any other call whose whole argument is a column, the column itself is returned
            // (cast if a type is given) and the function name is not kept.
            String fieldName = extractFunctionArgument(expression);
            Path<?> column = tablePath.getColumn(fieldName);
            if (column != null) {
                return applyCastIfNeeded(column, dataType);
            }
        }
        
        return Expressions.constant(expression);
    }
    
    /**
     * 提取函数参数
     */
    private String extractFunctionArgument(String expression) {
        // The first '(' and the last ')' are used. "ROUND(a, 2)" yields "a, 2" and "f(g(x))"
        // yields "g(x)". Without '(' start is 0, and the whole expression is returned.
        int start = expression.indexOf('(') + 1;
        int end = expression.lastIndexOf(')');
        if (start > 0 && end > start) {
            return expression.substring(start, end).trim();
        }
        return expression;
    }
    
    /**
     * 获取运算符符号
     */
    private String getOperatorSymbol(Ops op) {
        // Only the four arithmetic ops are mapped, and any other op yields an empty symbol.
        if (op == Ops.ADD) return "+";
        if (op == Ops.SUB) return "-";
        if (op == Ops.MULT) return "*";
        if (op == Ops.DIV) return "/";
        return "";
    }
}
