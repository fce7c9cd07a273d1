/*
 * Enriches an input table with values computed from a second, aggregate table and writes the
 * result as a new table through CREATE TABLE ... AS. After the config passes validation, one of
 * two paths is taken. If no field has a window spec, a subquery groups the aggregate table by the
 * join keys. If any field has one, a subquery computes window functions over every aggregate row.
 * QueryDSL renders either subquery, which is embedded in a hand-built outer SELECT a.* plus
 * b.<alias> joined on the join keys. In fault-tolerant mode any failure rebuilds the output as the
 * input plus typed NULL columns and reports those columns to the context as error columns.
 */
package com.dornemex.abi.etl.batch.operators;

import com.dornemex.abi.etl.batch.api.ErrorCode;
import com.dornemex.abi.etl.batch.api.TransformContext;
import com.dornemex.abi.etl.batch.api.TransformResult;
import com.dornemex.abi.etl.batch.config.AggregateLookupConfig;
import com.dornemex.abi.etl.batch.config.FilterConfig;
import com.dornemex.abi.etl.batch.exception.TransformException;
import com.dornemex.abi.etl.batch.querydsl.DynamicRelationalPath;
import com.dornemex.abi.etl.batch.querydsl.QueryDslSqlFactory;
import com.dornemex.abi.etl.batch.util.CompareOperatorMapper;
import com.dornemex.abi.etl.batch.util.FilterNodeSqlGenerator;
import com.dornemex.abi.etl.batch.util.SqlUtils;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateLookupOperator extends AbstractQueryDslOperator {

    private static final Logger LOG = LoggerFactory.getLogger(AggregateLookupOperator.class);

    /**
     * The trimmed text must be a name of letters, digits, underscores and spaces that starts with
     * a letter or underscore, optionally followed by one parenthesised size or size-and-scale. So
     * DOUBLE PRECISION and DECIMAL(10, 2) pass, while text with a semicolon, quote or second
     * parenthesis fails.
     */
    private static final Pattern SQL_TYPE_NAME =
            Pattern.compile("[A-Za-z_][A-Za-z0-9_ ]*(\\(\\s*\\d+(\\s*,\\s*\\d+)?\\s*\\))?");

    @Override
    protected String getOperatorPrefix() {
        return "aggregate_lookup";
    }

    @Override
    protected Class<?> getSupportedConfigType() {
        return AggregateLookupConfig.class;
    }

    @Override
    protected void validateConfig(Object config) throws TransformException {
        AggregateLookupConfig aggConfig = (AggregateLookupConfig) config;

        if (aggConfig.getAggregateTableName() == null || aggConfig.getAggregateTableName().trim().isEmpty()) {
            throw new TransformException(ErrorCode.AGGREGATE_TABLE_EMPTY,
                    ErrorCode.AGGREGATE_TABLE_EMPTY.getDefaultMessage());
        }

        if (aggConfig.getJoinKeys() == null || aggConfig.getJoinKeys().isEmpty()) {
            throw new TransformException(ErrorCode.AGGREGATE_JOIN_KEY_EMPTY,
                    ErrorCode.AGGREGATE_JOIN_KEY_EMPTY.getDefaultMessage());
        }

        if (aggConfig.getAggregateFields() == null || aggConfig.getAggregateFields().isEmpty()) {
            throw new TransformException(ErrorCode.AGGREGATE_FIELD_EMPTY,
                    ErrorCode.AGGREGATE_FIELD_EMPTY.getDefaultMessage());
        }

        for (AggregateLookupConfig.AggregateField field : aggConfig.getAggregateFields()) {
            if (field.getSourceField() == null || field.getSourceField().trim().isEmpty()) {
                throw new TransformException(ErrorCode.AGGREGATE_FIELD_INVALID,
                        "Aggregate source field cannot be null or empty");
            }

            if (field.getType() == null) {
                throw new TransformException(ErrorCode.AGGREGATE_FIELD_INVALID,
                        "Aggregate type cannot be null");
            }

            if (field.getAlias() == null || field.getAlias().trim().isEmpty()) {
                throw new TransformException(ErrorCode.AGGREGATE_FIELD_INVALID,
                        "Aggregate alias cannot be null or empty");
            }
        }
    }

    @Override
    protected TransformResult doExecute(TransformContext context, Object config,
            String inputTable, String outputTable) throws Exception {
        AggregateLookupConfig aggConfig = (AggregateLookupConfig) config;

        // The fault-tolerant route runs this same strict path and only adds recovery around it.
        if (context.isFaultTolerant()) {
            return doExecuteFaultTolerant(context, aggConfig, inputTable, outputTable);
        } else {
            return doExecuteStrict(context, aggConfig, inputTable, outputTable);
        }
    }

    private TransformResult doExecuteStrict(TransformContext context,
            AggregateLookupConfig aggConfig, String inputTable, String outputTable) throws Exception {

        // Fails early if the aggregate table is absent, before any metadata is read. The two
        // column-type maps drive the dynamic table paths and the pre-filter rendering.
        validateTableExists(context, aggConfig.getAggregateTableName());

        Connection connection = context.getConnection();

        Map<String, String> inputColumnTypes = getTableColumnsWithTypes(connection, inputTable);
        Map<String, String> aggColumnTypes = getTableColumnsWithTypes(connection, aggConfig.getAggregateTableName());

        // One field with a window spec sends every field through the window path, so grouped and
        // windowed fields are never mixed in one query.
        boolean hasWindowFunction = hasWindowFunction(aggConfig.getAggregateFields());

        String sql;
        if (hasWindowFunction) {
            sql = buildWindowFunctionSql(connection, inputTable, aggConfig, inputColumnTypes, aggColumnTypes);
        } else {
            sql = buildAggregateSql(connection, inputTable, aggConfig, inputColumnTypes, aggColumnTypes);
        }

        // Only SQLException raised here, by the CREATE or the follow-up metadata reads, becomes
        // AGGREGATE_EXECUTION_ERROR. Errors thrown while building the SQL above, such as
        // IllegalArgumentException from a bad cast type or order direction, propagate unchanged.
        try (Statement stmt = connection.createStatement()) {
            String fullSql = "CREATE TABLE " + outputTable + " AS " + sql;
            LOG.debug("[ETL][AggregateLookupOperator] SQL: {}", fullSql);
            stmt.execute(fullSql);

            // Row count and column list are read back from the created table, so they reflect
            // whatever the join actually produced.
            long rowCount = getRowCount(connection, outputTable);
            List<String> resultColumns = getColumnNames(connection, outputTable);

            TransformResult result = new TransformResult();
            result.setOutputTableName(outputTable);
            result.setRowCount(rowCount);
            result.setColumns(resultColumns);

            return result;
        } catch (SQLException e) {
            throw new TransformException(ErrorCode.AGGREGATE_EXECUTION_ERROR, e.getMessage(), e);
        }
    }

    private TransformResult doExecuteFaultTolerant(TransformContext context,
            AggregateLookupConfig aggConfig, String inputTable, String outputTable) throws Exception {
        // Any exception triggers the fallback, including ones raised while building SQL.
        // Exceptions from the fallback statements themselves are not caught and propagate to the
        // caller.
        try {
            return doExecuteStrict(context, aggConfig, inputTable, outputTable);
        } catch (Exception e) {
            LOG.warn("[容错模式] AggregateLookup 执行失败，所有输出列将填 NULL。聚合表: {}, 原因: {}",
                    aggConfig.getAggregateTableName(), e.getMessage());

            // The strict path may already have created the output table before failing, for
            // example when reading the row count fails after CREATE succeeded. The fallback uses a
            // plain CREATE TABLE, so the table is dropped first.
            SqlUtils.dropTableIfExists(context.getConnection(), outputTable);

            List<String> nullColumns = new ArrayList<>();
            for (AggregateLookupConfig.AggregateField field : aggConfig.getAggregateFields()) {
                nullColumns.add(field.getAlias());
            }

            String fallbackSql = buildNullFallbackSql(inputTable, outputTable, aggConfig.getAggregateFields());
            try (Statement stmt = context.getConnection().createStatement()) {
                stmt.execute(fallbackSql);
            }

            // The aliases are reported only after the fallback table exists, so a failing fallback
            // leaves them unreported.
            context.addErrorColumns(nullColumns);

            long rowCount = getRowCount(context.getConnection(), outputTable);
            List<String> resultColumns = getColumnNames(context.getConnection(), outputTable);
            TransformResult result = new TransformResult();
            result.setOutputTableName(outputTable);
            result.setRowCount(rowCount);
            result.setColumns(resultColumns);
            return result;
        }
    }

    /**
     * With fields amt_sum (SUM) and n (COUNT) this yields CREATE TABLE out AS SELECT *, CAST(NULL
     * AS DOUBLE) AS <amt_sum>, CAST(NULL AS BIGINT) AS <n> FROM in. There is no join, so every
     * input row appears exactly once.
     */
    private String buildNullFallbackSql(String inputTable, String outputTable,
            List<AggregateLookupConfig.AggregateField> fields) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(outputTable).append(" AS SELECT *");
        for (AggregateLookupConfig.AggregateField field : fields) {
            String sqlType = mapAggregateTypeToSqlType(field.getType());
            sb.append(", CAST(NULL AS ").append(sqlType).append(") AS ").append(escapeIdentifier(field.getAlias()));
        }
        sb.append(" FROM ").append(inputTable);
        return sb.toString();
    }

    /**
     * Gives the column type for NULL placeholders. Counts and ranking functions map to BIGINT,
     * value-returning aggregates and offsets to DOUBLE, and a null or unlisted type to VARCHAR.
     * MIN and MAX map to DOUBLE regardless of the source column's own type.
     */
    private String mapAggregateTypeToSqlType(AggregateLookupConfig.AggregateType type) {
        if (type == null) return "VARCHAR";

        switch (type) {
            case COUNT:
            case DISTINCT_COUNT:
                return "BIGINT";
            case SUM:
            case AVG:
                return "DOUBLE";
            case MIN:
            case MAX:
                return "DOUBLE";
            case FIRST_VALUE:
            case LAST_VALUE:
                return "DOUBLE";
            case ROW_NUMBER:
            case RANK:
            case DENSE_RANK:
                return "BIGINT";
            case LAG:
            case LEAD:
                return "DOUBLE";
            default:
                return "VARCHAR";
        }
    }

    /**
     * Returns true at the first field with a non-null window spec; an empty list gives false.
     */
    private boolean hasWindowFunction(List<AggregateLookupConfig.AggregateField> fields) {
        for (AggregateLookupConfig.AggregateField field : fields) {
            if (field.getWindowSpec() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for the six grouping aggregates COUNT, DISTINCT_COUNT, SUM, AVG, MIN and MAX;
     * every window or ranking type gives false.
     */
    private boolean isAggregateType(AggregateLookupConfig.AggregateType type) {
        switch (type) {
            case COUNT:
            case DISTINCT_COUNT:
            case SUM:
            case AVG:
            case MIN:
            case MAX:
                return true;
            default:
                return false;
        }
    }

    /**
     * The subquery groups the aggregate table by each join key's right field and computes one
     * aggregate per field. The result has one row per distinct right-key combination.
     */
    private String buildAggregateSql(Connection connection, String inputTable,
            AggregateLookupConfig config, Map<String, String> inputColumnTypes,
            Map<String, String> aggColumnTypes) {

        String aggTableName = config.getAggregateTableName();
        List<AggregateLookupConfig.JoinKey> joinKeys = config.getJoinKeys();
        List<AggregateLookupConfig.AggregateField> aggFields = config.getAggregateFields();
        FilterConfig preFilter = config.getPreFilter();

        QueryDslSqlFactory factory = createSqlFactory(connection);

        // Right fields name columns of the aggregate table; they become both the leading SELECT
        // columns and the GROUP BY list.
        List<String> groupByFields = new ArrayList<>();
        for (AggregateLookupConfig.JoinKey joinKey : joinKeys) {
            groupByFields.add(joinKey.getRightField());
        }

        DynamicRelationalPath aggPath = createTablePathWithColumns(aggTableName, aggColumnTypes);

        SQLQuery<?> subQuery = factory.createQuery();
        subQuery.from(aggPath);

        // The pre-filter removes aggregate rows before grouping, so it acts as a WHERE rather than
        // a HAVING.
        if (preFilter != null && !preFilter.isEmpty()) {
            BooleanExpression whereClause = buildPreFilterExpression(preFilter, aggPath, aggColumnTypes);
            if (whereClause != null) {
                subQuery.where(whereClause);
            }
        }

        List<Expression<?>> selectExpressions = new ArrayList<>();
        // A right field that is not a column of the aggregate table is left out of both SELECT and
        // GROUP BY instead of failing here.
        for (String groupByField : groupByFields) {
            Expression<?> groupCol = aggPath.getColumn(groupByField);
            if (groupCol != null) {
                selectExpressions.add(groupCol);
            }
        }

        // Each aggregate is aliased so the outer query can pick it as b.<alias>. Types with no
        // grouped form return null and are left out of the subquery.
        for (AggregateLookupConfig.AggregateField field : aggFields) {
            Expression<?> aggExpr = buildAggregateExpression(field, aggPath);
            if (aggExpr != null) {
                selectExpressions.add(Expressions.as(aggExpr, field.getAlias()));
            }
        }

        subQuery.select(selectExpressions.toArray(new Expression[0]));

        List<Expression<?>> groupByExpressions = new ArrayList<>();
        for (String groupByField : groupByFields) {
            Expression<?> groupCol = aggPath.getColumn(groupByField);
            if (groupCol != null) {
                groupByExpressions.add(groupCol);
            }
        }
        subQuery.groupBy(groupByExpressions.toArray(new Expression[0]));

        // Rendered to plain SQL text so it can be spliced into the hand-assembled outer query.
        String subQuerySql = subQuery.getSQL().getSQL();

        DynamicRelationalPath inputPath = createTablePathWithColumns(inputTable, inputColumnTypes);

        SQLQuery<?> mainQuery = factory.createQuery();
        mainQuery.from(inputPath);

        // Only an explicit INNER gives an inner join; any other value, including null, gives LEFT.
        // A LEFT join keeps input rows without a match and leaves their aggregate columns NULL.
        String joinType = (config.getJoinType() == AggregateLookupConfig.JoinType.INNER)
                ? "INNER"
                : "LEFT";

        BooleanExpression joinCondition = null;
        // Keys whose left field is not a column of the input table contribute no term to this
        // QueryDSL condition.
        for (AggregateLookupConfig.JoinKey joinKey : joinKeys) {
            Expression<?> leftCol = inputPath.getColumn(joinKey.getLeftField());
            if (leftCol != null) {
                Expression<?> rightCol = Expressions.stringPath(joinKey.getRightField());
                String castType = joinKey.getRightCastType();
                if (castType != null && !castType.isEmpty()) {
                    rightCol = Expressions.template(Object.class, "CAST({0} AS " + checkCastType(castType) + ")", rightCol);
                }
                BooleanExpression eq = Expressions.booleanOperation(Ops.EQ, leftCol, rightCol);
                joinCondition = (joinCondition == null) ? eq : joinCondition.and(eq);
            }
        }

        return buildAggregateJoinSql(factory, inputPath, subQuerySql, joinKeys, aggFields,
                joinType, joinCondition, inputColumnTypes);
    }

    /**
     * Produces SELECT a.*, b.<alias>... FROM <input> AS a <type> JOIN (<subquery>) AS b ON ...,
     * with one equality per join key joined by AND. For keys id->cust_id (cast INT) and
     * region->region, the ON clause is a.<id> = CAST(b.<cust_id> AS INT) AND a.<region> =
     * b.<region>.
     */
    private String buildAggregateJoinSql(QueryDslSqlFactory factory, DynamicRelationalPath inputPath,
            String subQuerySql, List<AggregateLookupConfig.JoinKey> joinKeys,
            List<AggregateLookupConfig.AggregateField> aggFields,
            String joinType, BooleanExpression joinCondition, Map<String, String> inputColumnTypes) {

        List<String> allOutputColumns = new ArrayList<>(inputPath.getColumnNames());

        StringBuilder selectClause = new StringBuilder();
        selectClause.append("SELECT a.*");
        for (AggregateLookupConfig.AggregateField field : aggFields) {
            selectClause.append(", b.").append(escapeIdentifier(field.getAlias()));
        }

        StringBuilder fromClause = new StringBuilder();
        fromClause.append("FROM ").append(inputPath.getTableName()).append(" AS a ");
        fromClause.append(joinType).append(" JOIN (");
        fromClause.append(subQuerySql);
        fromClause.append(") AS b ON ");

        StringBuilder joinConditionStr = new StringBuilder();
        for (int i = 0; i < joinKeys.size(); i++) {
            if (i > 0) joinConditionStr.append(" AND ");
            joinConditionStr.append(renderJoinEquality("a", "b", joinKeys.get(i)));
        }
        fromClause.append(joinConditionStr.toString());

        StringBuilder fullSql = new StringBuilder();
        fullSql.append(selectClause.toString());
        fullSql.append(" ");
        fullSql.append(fromClause.toString());

        return fullSql.toString();
    }

    /**
     * A configured cast applies to the right, aggregate side only, converting the aggregate key
     * toward the input key's type; the left side is used as is.
     */
    private String renderJoinEquality(String leftAlias, String rightAlias, AggregateLookupConfig.JoinKey jk) {
        String leftExpr = leftAlias + "." + escapeIdentifier(jk.getLeftField());
        String rightExpr = rightAlias + "." + escapeIdentifier(jk.getRightField());
        if (jk.getRightCastType() != null && !jk.getRightCastType().isEmpty()) {
            rightExpr = "CAST(" + rightExpr + " AS " + checkCastType(jk.getRightCastType()) + ")";
        }
        return leftExpr + " = " + rightExpr;
    }

    /**
     * The trimmed text is what gets checked, but the untrimmed original is returned and embedded.
     * A non-matching type throws IllegalArgumentException, which is not a TransformException.
     */
    private String checkCastType(String castType) {
        if (!SQL_TYPE_NAME.matcher(castType.trim()).matches()) {
            throw new IllegalArgumentException("Invalid cast type: " + castType);
        }
        return castType;
    }

    /**
     * Accepts ASC or DESC in any case, with or without surrounding whitespace, and returns the
     * trimmed text with its original casing. Anything else throws IllegalArgumentException.
     */
    private String orderDirectionSql(Object direction) {
        String d = String.valueOf(direction).trim();
        if ("ASC".equalsIgnoreCase(d) || "DESC".equalsIgnoreCase(d)) {
            return d;
        }
        throw new IllegalArgumentException("Invalid order direction: " + direction);
    }

    /**
     * Turns the text from buildAggregateExpressionString into a QueryDSL template so it can be
     * aliased in the select list.
     */
    private Expression<?> buildAggregateExpression(AggregateLookupConfig.AggregateField field,
            DynamicRelationalPath aggPath) {
        String sourceField = field.getSourceField();
        AggregateLookupConfig.AggregateType type = field.getType();

        String aggExprStr = buildAggregateExpressionString(field);
        // unsupported types are skipped by the caller
        if (aggExprStr == null) {
            return null;
        }
        return Expressions.stringTemplate(aggExprStr);
    }

    /**
     * Grouped forms are COUNT(x), COUNT(DISTINCT x), SUM, AVG, MIN, MAX, and FIRST(x) when no
     * window spec is set. LAST_VALUE, LAG, LEAD and the ranking types have no grouped form and
     * give null.
     */
    private String buildAggregateExpressionString(AggregateLookupConfig.AggregateField field) {
        String sourceField = field.getSourceField();
        AggregateLookupConfig.AggregateType type = field.getType();

        switch (type) {
            case COUNT:
                return "COUNT(" + escapeIdentifier(sourceField) + ")";
            case DISTINCT_COUNT:
                return "COUNT(DISTINCT " + escapeIdentifier(sourceField) + ")";
            case SUM:
                return "SUM(" + escapeIdentifier(sourceField) + ")";
            case AVG:
                return "AVG(" + escapeIdentifier(sourceField) + ")";
            case MIN:
                return "MIN(" + escapeIdentifier(sourceField) + ")";
            case MAX:
                return "MAX(" + escapeIdentifier(sourceField) + ")";
            case FIRST_VALUE:
                if (field.getWindowSpec() == null) {
                    return "FIRST(" + escapeIdentifier(sourceField) + ")";
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * The subquery selects every column of the filtered aggregate table plus one windowed value
     * per field, without grouping. Because each aggregate row is kept, an input row whose keys
     * match several aggregate rows appears once per match.
     */
    private String buildWindowFunctionSql(Connection connection, String inputTable,
            AggregateLookupConfig config, Map<String, String> inputColumnTypes,
            Map<String, String> aggColumnTypes) {

        String aggTableName = config.getAggregateTableName();
        List<AggregateLookupConfig.AggregateField> aggFields = config.getAggregateFields();
        FilterConfig preFilter = config.getPreFilter();

        QueryDslSqlFactory factory = createSqlFactory(connection);

        DynamicRelationalPath aggPath = createTablePathWithColumns(aggTableName, aggColumnTypes);

        SQLQuery<?> windowSubQuery = factory.createQuery();
        windowSubQuery.from(aggPath);

        if (preFilter != null && !preFilter.isEmpty()) {
            BooleanExpression whereClause = buildPreFilterExpression(preFilter, aggPath, aggColumnTypes);
            if (whereClause != null) {
                windowSubQuery.where(whereClause);
            }
        }

        List<Expression<?>> selectExpressions = new ArrayList<>();

        // All aggregate columns are carried through so the outer ON clause can reference any right
        // field by name.
        for (String colName : aggPath.getColumnNames()) {
            Expression<?> col = aggPath.getColumn(colName);
            if (col != null) {
                selectExpressions.add(col);
            }
        }

        for (AggregateLookupConfig.AggregateField field : aggFields) {
            Expression<?> windowExpr = buildWindowFunctionExpression(field, aggPath);
            // Here a null expression is not dropped: the alias still gets a typed NULL so the
            // outer b.<alias> reference resolves. MIN, MAX and DISTINCT_COUNT have no windowed
            // form and always end up this way on this path.
            if (windowExpr == null) {
                windowExpr = Expressions.stringTemplate("CAST(NULL AS " + mapAggregateTypeToSqlType(field.getType()) + ")");
            }
            selectExpressions.add(Expressions.as(windowExpr, field.getAlias()));
        }

        windowSubQuery.select(selectExpressions.toArray(new Expression[0]));

        String subQuerySql = windowSubQuery.getSQL().getSQL();

        DynamicRelationalPath inputPath = createTablePathWithColumns(inputTable, inputColumnTypes);

        String joinType = (config.getJoinType() == AggregateLookupConfig.JoinType.INNER)
                ? "INNER"
                : "LEFT";

        return buildWindowJoinSql(inputPath, subQuerySql, aggFields, joinType, config.getJoinKeys());
    }

    /**
     * Builds the same outer shape as the grouped join: a.* plus each b.<alias>, with the ON clause
     * built by renderJoinEquality for each key.
     */
    private String buildWindowJoinSql(DynamicRelationalPath inputPath, String subQuerySql,
            List<AggregateLookupConfig.AggregateField> aggFields, String joinType,
            List<AggregateLookupConfig.JoinKey> joinKeys) {

        StringBuilder selectClause = new StringBuilder();
        selectClause.append("SELECT a.*");
        for (AggregateLookupConfig.AggregateField field : aggFields) {
            selectClause.append(", b.").append(escapeIdentifier(field.getAlias()));
        }

        StringBuilder fromClause = new StringBuilder();
        fromClause.append("FROM ").append(inputPath.getTableName()).append(" AS a ");
        fromClause.append(joinType).append(" JOIN (");
        fromClause.append(subQuerySql);
        fromClause.append(") AS b ON ");

        StringBuilder joinConditionStr = new StringBuilder();
        for (int i = 0; i < joinKeys.size(); i++) {
            if (i > 0) joinConditionStr.append(" AND ");
            joinConditionStr.append(renderJoinEquality("a", "b", joinKeys.get(i)));
        }
        fromClause.append(joinConditionStr.toString());

        StringBuilder fullSql = new StringBuilder();
        fullSql.append(selectClause.toString());
        fullSql.append(" ");
        fullSql.append(fromClause.toString());

        return fullSql.toString();
    }

    private Expression<?> buildWindowFunctionExpression(AggregateLookupConfig.AggregateField field,
            DynamicRelationalPath aggPath) {

        String sourceField = field.getSourceField();
        AggregateLookupConfig.AggregateType type = field.getType();
        AggregateLookupConfig.WindowSpec windowSpec = field.getWindowSpec();

        // Ranking functions take no argument, so only ROW_NUMBER, RANK and DENSE_RANK tolerate a
        // source field missing from the aggregate table. Any other type naming an absent column
        // gets no expression, and the caller selects NULL under its alias.
        Expression<?> sourceCol = aggPath.getColumn(sourceField);
        if (sourceCol == null && type != AggregateLookupConfig.AggregateType.ROW_NUMBER
                && type != AggregateLookupConfig.AggregateType.RANK
                && type != AggregateLookupConfig.AggregateType.DENSE_RANK) {
            return null;
        }

        String windowExprStr = buildWindowExpressionString(field);
        // unsupported types are skipped by the caller
        if (windowExprStr == null) {
            return null;
        }
        return Expressions.stringTemplate(windowExprStr);
    }

    /**
     * Builds the function call, then appends OVER (...) only when a window spec exists. For
     * example, SUM over amt with partitionBy cust, orderBy dt, direction DESC and rowsPreceding 3
     * gives SUM(<amt>) OVER (PARTITION BY <cust> ORDER BY <dt> DESC ROWS BETWEEN 3 PRECEDING AND
     * UNBOUNDED FOLLOWING).
     */
    private String buildWindowExpressionString(AggregateLookupConfig.AggregateField field) {
        String sourceField = field.getSourceField();
        AggregateLookupConfig.AggregateType type = field.getType();
        AggregateLookupConfig.WindowSpec windowSpec = field.getWindowSpec();

        StringBuilder expr = new StringBuilder();

        switch (type) {
            case FIRST_VALUE:
                expr.append("FIRST_VALUE(").append(escapeIdentifier(sourceField)).append(")");
                break;
            case LAST_VALUE:
                expr.append("LAST_VALUE(").append(escapeIdentifier(sourceField)).append(")");
                break;
            case ROW_NUMBER:
                expr.append("ROW_NUMBER()");
                break;
            case RANK:
                expr.append("RANK()");
                break;
            case DENSE_RANK:
                expr.append("DENSE_RANK()");
                break;
            case LAG:
                // rowsPreceding doubles as the LAG offset and also feeds the frame clause below,
                // so rowsPreceding 2 gives LAG(x, 2). LEAD uses rowsFollowing the same way.
                if (windowSpec != null && windowSpec.getRowsPreceding() != null) {
                    expr.append("LAG(").append(escapeIdentifier(sourceField)).append(", ")
                        .append(windowSpec.getRowsPreceding()).append(")");
                } else {
                    expr.append("LAG(").append(escapeIdentifier(sourceField)).append(")");
                }
                break;
            case LEAD:
                if (windowSpec != null && windowSpec.getRowsFollowing() != null) {
                    expr.append("LEAD(").append(escapeIdentifier(sourceField)).append(", ")
                        .append(windowSpec.getRowsFollowing()).append(")");
                } else {
                    expr.append("LEAD(").append(escapeIdentifier(sourceField)).append(")");
                }
                break;
            case COUNT:
                expr.append("COUNT(").append(escapeIdentifier(sourceField)).append(")");
                break;
            case SUM:
                expr.append("SUM(").append(escapeIdentifier(sourceField)).append(")");
                break;
            case AVG:
                expr.append("AVG(").append(escapeIdentifier(sourceField)).append(")");
                break;
            default:
                return null;
        }

        if (windowSpec != null) {
            expr.append(" OVER (");

            // A spec with neither partition, order nor positive bounds renders as OVER ().
            if (windowSpec.getPartitionBy() != null && !windowSpec.getPartitionBy().isEmpty()) {
                expr.append("PARTITION BY ").append(escapeFieldList(windowSpec.getPartitionBy()));
            }

            if (windowSpec.getOrderBy() != null && !windowSpec.getOrderBy().isEmpty()) {
                if (windowSpec.getPartitionBy() != null && !windowSpec.getPartitionBy().isEmpty()) {
                    expr.append(" ");
                }
                expr.append("ORDER BY ").append(escapeFieldList(windowSpec.getOrderBy()));
                // The direction is appended once after the whole ORDER BY list, so in SQL it binds
                // to the last listed column only.
                if (windowSpec.getOrderDirection() != null) {
                    expr.append(" ").append(orderDirectionSql(windowSpec.getOrderDirection()));
                }
            }

            Integer rowsPreceding = windowSpec.getRowsPreceding();
            Integer rowsFollowing = windowSpec.getRowsFollowing();
            // A frame is written only when at least one bound is positive. A missing, zero or
            // negative bound becomes UNBOUNDED on its side, so rowsFollowing 1 alone yields ROWS
            // BETWEEN UNBOUNDED PRECEDING AND 1 FOLLOWING.
            if ((rowsPreceding != null && rowsPreceding > 0) || (rowsFollowing != null && rowsFollowing > 0)) {
                if (windowSpec.getOrderBy() != null && !windowSpec.getOrderBy().isEmpty()) {
                    expr.append(" ");
                }
                expr.append("ROWS BETWEEN ");
                if (rowsPreceding != null && rowsPreceding > 0) {
                    expr.append(rowsPreceding).append(" PRECEDING");
                } else {
                    expr.append("UNBOUNDED PRECEDING");
                }
                expr.append(" AND ");
                if (rowsFollowing != null && rowsFollowing > 0) {
                    expr.append(rowsFollowing).append(" FOLLOWING");
                } else {
                    expr.append("UNBOUNDED FOLLOWING");
                }
            }

            expr.append(")");
        }

        return expr.toString();
    }

    /**
     * Splits on commas, then trims and escapes each name and rejoins with comma-space, so "a, b"
     * becomes <a>, <b>.
     */
    private String escapeFieldList(String fieldList) {
        String[] fields = fieldList.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(escapeIdentifier(fields[i].trim()));
        }
        return sb.toString();
    }

    /**
     * Returns null for a missing or empty filter so callers add no WHERE. Otherwise
     * FilterNodeSqlGenerator renders the filter tree's root against the table's column types and
     * name.
     */
    private BooleanExpression buildPreFilterExpression(FilterConfig preFilter,
            DynamicRelationalPath path, Map<String, String> columnTypes) {
        if (preFilter == null || preFilter.isEmpty()) {
            return null;
        }

        FilterNodeSqlGenerator generator = new FilterNodeSqlGenerator();
        return generator.generateExpression(preFilter.getRoot(), columnTypes, path.getTableName());
    }

    /**
     * Falls back to = for a null operator and for any operator that CompareOperatorMapper rejects
     * with IllegalArgumentException, so an unknown operator becomes an equality test.
     */
    private String mapOperator(String operator) {
        if (operator == null) {
            return "=";
        }

        try {
            return CompareOperatorMapper.toSqlOperator(operator);
        } catch (IllegalArgumentException e) {
            return "=";
        }
    }
}
