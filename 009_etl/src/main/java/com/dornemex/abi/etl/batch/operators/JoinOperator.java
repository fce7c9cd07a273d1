/*
 * Joins the temp tables of two upstream vertices into a new table using CREATE TABLE ... AS SELECT
 * * FROM left AS a <type> JOIN right AS b ON a.k = b.k ... and reports the new table's row count.
 * Both inputs are found in the context by vertex id rather than taken from the inputTable
 * argument, which is why requireInputTable returns false. validateConfig guarantees at least one
 * join key, so the ON clause is never empty.
 */
package com.dornemex.abi.etl.batch.operators;

import com.dornemex.abi.etl.batch.api.TransformContext;
import com.dornemex.abi.etl.batch.api.TransformResult;
import com.dornemex.abi.etl.batch.config.JoinConfig;
import com.dornemex.abi.etl.batch.exception.TransformException;
import com.dornemex.abi.etl.batch.util.SqlUtils;

import java.sql.Statement;
import java.util.List;

/**
 * 关联操作符
 */
public class JoinOperator extends AbstractTransformOperator {

    @Override
    protected String getOperatorPrefix() {
        return "tmp_join";
    }

    @Override
    protected Class<?> getSupportedConfigType() {
        return JoinConfig.class;
    }

    @Override
    protected void validateConfig(Object configObj) throws TransformException {
        JoinConfig config = (JoinConfig) configObj;
        if (config.getJoinKeys() == null || config.getJoinKeys().isEmpty()) {
            throw new TransformException("INVALID_CONFIG", "JoinConfig.joinKeys cannot be empty");
        }
    }

    @Override
    protected boolean requireInputTable() {
        return false;
    }

    @Override
    protected TransformResult doExecute(TransformContext context, Object configObj,
                                       String inputTable, String outputTable) throws Exception {
        JoinConfig config = (JoinConfig) configObj;

        // Each side is looked up with context.getTempTable by vertex id. If either is absent, the
        // error names both ids.
        String leftTable = context.getTempTable(config.getLeftVertexId());
        String rightTable = context.getTempTable(config.getRightVertexId());
        if (leftTable == null || rightTable == null) {
            throw new TransformException("MISSING_INPUT",
                "Missing input table for JoinOperator. leftVertexId=" + config.getLeftVertexId()
                    + ", rightVertexId=" + config.getRightVertexId());
        }

        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(escapeIdentifier(outputTable))
           .append(" AS SELECT * FROM ").append(escapeIdentifier(leftTable)).append(" AS a ");
        // The join type's enum name is inserted verbatim, so INNER gives "INNER JOIN".
        sql.append(config.getJoinType().name()).append(" JOIN ")
           .append(escapeIdentifier(rightTable)).append(" AS b ON ");
        appendJoinConditions(sql, config.getJoinKeys());

        LOG.debug("[ETL][JoinOperator] SQL: {}", sql.toString());

        // The statement is closed in finally, even when execution fails.
        Statement stmt = context.getConnection().createStatement();
        try {
            stmt.execute(sql.toString());
        } finally {
            stmt.close();
        }

        // The result carries only the table name and row count, which is counted after the table
        // exists.
        long rowCount = SqlUtils.getRowCount(context.getConnection(), outputTable);
        TransformResult result = new TransformResult();
        result.setOutputTableName(outputTable);
        result.setRowCount(rowCount);
        return result;
    }

    private void appendJoinConditions(StringBuilder sql, List<JoinConfig.JoinKey> joinKeys) {
        // Keys are ANDed in list order, e.g. two keys give a.x = b.x AND a.y = b.z. Each field
        // name is passed through escapeIdentifier.
        for (int i = 0; i < joinKeys.size(); i++) {
            if (i > 0) {
                sql.append(" AND ");
            }
            JoinConfig.JoinKey key = joinKeys.get(i);
            sql.append("a.").append(escapeIdentifier(key.getLeftField()))
               .append(" = ")
               .append("b.").append(escapeIdentifier(key.getRightField()));
        }
    }
}
