/*
 * Joins the input table with a configured lookup table and stores the result as a new output
 * table. validateConfig rejects a blank lookup table name, an empty key list, or any key with a
 * blank side. doExecute then reads both tables' column types, builds a Querydsl path for each
 * side, and ANDs one equality per join key into the join condition. The factory turns both paths,
 * the join keyword and that condition into a SELECT, which is wrapped in CREATE TABLE and run; the
 * new table's row count and columns are read back into the result.
 */
package com.dornemex.abi.etl.batch.operators;

import com.dornemex.abi.etl.batch.api.ErrorCode;
import com.dornemex.abi.etl.batch.api.TransformContext;
import com.dornemex.abi.etl.batch.api.TransformResult;
import com.dornemex.abi.etl.batch.config.LookupConfig;
import com.dornemex.abi.etl.batch.exception.TransformException;
import com.dornemex.abi.etl.batch.querydsl.DynamicRelationalPath;
import com.dornemex.abi.etl.batch.querydsl.QueryDslSqlFactory;
import com.dornemex.abi.etl.batch.querydsl.QueryDslSqlGenerator;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * LookupOperator - 查找算子
 *
 * 使用 Querydsl 实现表连接（JOIN）操作，支持多种连接类型。
 */
public class LookupOperator extends AbstractQueryDslOperator {

    @Override
    protected String getOperatorPrefix() {
        return "lookup";
    }

    @Override
    protected Class<?> getSupportedConfigType() {
        return LookupConfig.class;
    }

    /**
     * Names are trimmed before the emptiness test, so a whitespace-only table or key name is
     * rejected. Checks run in order (table name, key list, then each key's left side before its
     * right), and the first failure decides the error code.
     */
    @Override
    protected void validateConfig(Object config) throws TransformException {
        LookupConfig lookupConfig = (LookupConfig) config;

        if (lookupConfig.getLookupTableName() == null || lookupConfig.getLookupTableName().trim().isEmpty()) {
            throw new TransformException(ErrorCode.LOOKUP_TABLE_EMPTY, ErrorCode.LOOKUP_TABLE_EMPTY.getDefaultMessage());
        }
        if (lookupConfig.getJoinKeys() == null || lookupConfig.getJoinKeys().isEmpty()) {
            throw new TransformException(ErrorCode.LOOKUP_KEYS_EMPTY, ErrorCode.LOOKUP_KEYS_EMPTY.getDefaultMessage());
        }
        for (LookupConfig.JoinKey key : lookupConfig.getJoinKeys()) {
            if (key.getLeftField() == null || key.getLeftField().trim().isEmpty()) {
                throw new TransformException(ErrorCode.LOOKUP_LEFT_KEY_EMPTY, ErrorCode.LOOKUP_LEFT_KEY_EMPTY.getDefaultMessage());
            }
            if (key.getRightField() == null || key.getRightField().trim().isEmpty()) {
                throw new TransformException(ErrorCode.LOOKUP_RIGHT_KEY_EMPTY, ErrorCode.LOOKUP_RIGHT_KEY_EMPTY.getDefaultMessage());
            }
        }
    }

    @Override
    protected TransformResult doExecute(TransformContext context, Object config, String inputTable, String outputTable) throws Exception {
        LookupConfig lookupConfig = (LookupConfig) config;

        // The lookup table is checked on this context before any column metadata is read from it.
        validateTableExists(context, lookupConfig.getLookupTableName());

        Connection connection = context.getConnection();

        Map<String, String> inputColumnTypes = getTableColumnsWithTypes(connection, inputTable);
        Map<String, String> lookupColumnTypes = getTableColumnsWithTypes(connection, lookupConfig.getLookupTableName());

        // The generator is seeded with the input table's columns and types, so the left path it
        // returns can resolve the left-hand key fields by name.
        QueryDslSqlGenerator sqlGenerator = createSqlGenerator(connection, inputTable);

        List<QueryDslSqlGenerator.ColumnDefinition> columns = new ArrayList<>();
        for (Map.Entry<String, String> entry : inputColumnTypes.entrySet()) {
            columns.add(new QueryDslSqlGenerator.ColumnDefinition(entry.getKey(), entry.getValue()));
        }
        sqlGenerator.setSourceColumns(columns);

        DynamicRelationalPath leftPath = sqlGenerator.getSourceTable();

        // The right path is built the same way from the lookup table's own column types. A right
        // key that is not among those columns makes buildJoinCondition throw.
        DynamicRelationalPath rightPath = createTablePathWithColumns(
                lookupConfig.getLookupTableName(),
                lookupColumnTypes
        );

        BooleanExpression joinCondition = buildJoinCondition(
                lookupConfig.getJoinKeys(),
                leftPath,
                rightPath
        );

        String joinType = getJoinTypeKeyword(lookupConfig.getJoinType());

        String sql = buildLookupSql(connection, leftPath, rightPath, joinType, joinCondition);

        String fullSql = "CREATE TABLE " + outputTable + " AS " + sql;

        LOG.debug("[ETL][LookupOperator] SQL: {}", fullSql);

        // The CREATE statement and the read-back of row count and column names all run inside this
        // try. A SQLException from any of them is rethrown as LOOKUP_EXECUTION_ERROR with the
        // cause kept.
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(fullSql);

            long rowCount = getRowCount(connection, outputTable);
            List<String> resultColumns = getColumnNames(connection, outputTable);

            TransformResult result = new TransformResult();
            result.setOutputTableName(outputTable);
            result.setRowCount(rowCount);
            result.setColumns(resultColumns);
            return result;
        } catch (SQLException e) {
            throw new TransformException(ErrorCode.LOOKUP_EXECUTION_ERROR, ErrorCode.LOOKUP_EXECUTION_ERROR.getDefaultMessage(), e);
        }
    }

    /**
     * Creates a factory for this connection and delegates to it; the factory alone decides the
     * final SELECT text, including which columns of each side appear.
     */
    private String buildLookupSql(Connection connection, DynamicRelationalPath leftPath,
                                   DynamicRelationalPath rightPath, String joinType,
                                   BooleanExpression joinCondition) {
        QueryDslSqlFactory factory = createSqlFactory(connection);
        return factory.buildJoinSql(leftPath, rightPath, joinType, joinCondition);
    }

    /**
     * Folds the keys into one condition: keys (a, x) and (b, y) give left.a = right.x, and then
     * (left.a = right.x) and (left.b = right.y). A null or empty key list returns null. A key
     * whose column is missing on either path throws IllegalArgumentException; because this happens
     * before doExecute's try block, it is not converted into a TransformException.
     */
    private BooleanExpression buildJoinCondition(List<LookupConfig.JoinKey> joinKeys,
                                                   DynamicRelationalPath leftPath,
                                                   DynamicRelationalPath rightPath) {
        if (joinKeys == null || joinKeys.isEmpty()) {
            return null;
        }

        BooleanExpression condition = null;
        for (LookupConfig.JoinKey key : joinKeys) {
            Path<?> leftCol = leftPath.getColumn(key.getLeftField());
            Path<?> rightCol = rightPath.getColumn(key.getRightField());

            // 连接键列必须在两侧表中都存在
            if (leftCol == null || rightCol == null) {
                throw new IllegalArgumentException("Join key column not found: "
                        + key.getLeftField() + " = " + key.getRightField());
            }
            if (leftCol != null && rightCol != null) {
                BooleanExpression eq = Expressions.booleanOperation(Ops.EQ, leftCol, rightCol);
                if (condition == null) {
                    condition = eq;
                } else {
                    condition = condition.and(eq);
                }
            }
        }
        return condition;
    }

    /**
     * Maps the configured join type to the keyword string passed to buildJoinSql. LEFT, RIGHT and
     * FULL pass through unchanged, and every other constant falls to INNER.
     */
    private String getJoinTypeKeyword(LookupConfig.JoinType joinType) {
        switch (joinType) {
            case LEFT:
                return "LEFT";
            case RIGHT:
                return "RIGHT";
            case FULL:
                return "FULL";
            default:
                return "INNER";
        }
    }
}
