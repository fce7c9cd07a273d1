/*
 * Streams the rows of one runtime entity out of a JDBC source. The constructor builds a select
 * over the entity's selected columns. It reads either from a user SQL wrapped as a subquery
 * aliased T or from the adapter-wrapped table, and adds the pushdown filter as a where clause when
 * its parameter count allows. It binds user-SQL parameters before filter parameters and executes
 * the query, keeping the connection, statement and result set open. hasNext advances until a row
 * passes the in-memory filter and the inherited calculate-and-filter step, then stores it in
 * curRow. next returns that map, and close releases the JDBC resources.
 */
package com.dornemex.abi.data.domain.source.db;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.data.domain.source.AbstractDataSourceIterator;
import com.dornemex.abi.data.domain.source.db.dataconvert.IResultSetDataConvertor;
import com.dornemex.abi.data.domain.source.db.util.SQLHelper;
import com.dornemex.abi.data.exception.AbstractMacroException;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.db.DBExcuseException;
import com.dornemex.abi.data.exception.db.DBKSQLNotSupportException;
import com.dornemex.abi.data.exception.db.DBKSQLTranslateException;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.RuntimeFilterUtil;
import com.dornemex.abi.data.model.runtime.RuntimeProperty;
import com.dornemex.abi.data.model.runtime.db.IDBRuntimeFilter;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.util.CloseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 说明：数据库源数据迭代器
 */
public class JDBCDataSourceIterator extends AbstractDataSourceIterator {
    /**
     * Prefix placed at the very front of the statement when the adapter reports KSQL support.
     */
    private static final String KSQL_DIALECT = "/*dialect*/";
    private AbstractDBSourceJDBCAdapter jdbcAdapter;
    private DBSource dataBase;
    private IResultSetDataConvertor dataConvertor;
    /**
     * Set from the filter prediction. When true, the constructor returns before building SQL or
     * opening a connection, and hasNext reports no rows.
     */
    private boolean isAlwaysFalse;
    private IDBRuntimeFilter pushdownableFilter;
    private Connection conn = null;
    private PreparedStatement ps = null;
    private ResultSet rs = null;
    private String sql;
    private Object[] params;
    /**
     * Computed once in the constructor, before the SQL is built, because makeSqlAndCollectParams
     * reads it through isCanFilterInDB. When true, the where clause is left out and the filter
     * runs in memory instead.
     */
    private boolean isParamSizeTooLong;
    /**
     * Reused row buffer. readPrimaryRowDataFromResultSet clears and refills it, so the map handed
     * out by next is emptied by the following hasNext, and callers that keep a row must copy it.
     */
    private Map<String, Object> curRow = null;


    public JDBCDataSourceIterator(UserContext userContext, AbstractDBSourceDomain abstractDBSourceDomain,
                                  RuntimeEntity runtimeEntity, IResultSetDataConvertor dataConvertor)
            throws AbstractSourceException {
        super(userContext, runtimeEntity);
        this.dataConvertor = dataConvertor;
        dataBase = (DBSource) runtimeEntity.getSource();
        jdbcAdapter = abstractDBSourceDomain.getJdbcAdapter();
        RuntimeFilterUtil.Prediction prediction = abstractDBSourceDomain.initRuntimeFilter(runtimeEntity);
        isAlwaysFalse = prediction.isAlwaysFalse();
        if (isAlwaysFalse) {
            return;
        }
        // Parameters are gathered only for a pushdown filter. With none, params stays null and
        // nothing is bound after the user-SQL parameters.
        pushdownableFilter = (IDBRuntimeFilter) runtimeEntity.getPushdownableFilter();
        if (pushdownableFilter != null) {
            List<Object> params = new ArrayList<>();
            pushdownableFilter.collectParamValue(params);
            this.params = params.toArray();
            isParamSizeTooLong = isParamSizeTooLong();
        }
        // User-SQL parameters are collected while the SQL text is built, since they belong to the
        // subquery in the from clause.
        List<Object> userSQLParam = new ArrayList<Object>();
        sql = makeSqlAndCollectParams(userSQLParam);
        // The connection is taken only after the SQL text is built, so a failure while building
        // leaves nothing open.
        conn = jdbcAdapter.getConnection(dataBase);

        try {
            ps = conn.prepareStatement(sql);
            // Placeholders are numbered from 1 in text order: the user subquery's come first, then
            // the where clause's, so one running index covers both lists. For example, two user
            // parameters and three filter parameters fill positions 1 and 2, then 3 to 5.
            int parameterIndex = 1;
            int i = 0;
            int c = userSQLParam.size();
            for (; i < c; ) {
                Object param = userSQLParam.get(i);
                SQLHelper.setParams(ps, parameterIndex, param);
                parameterIndex++;
                ++i;
            }
            // Filter values are bound only when the where clause was emitted with them. An empty
            // or oversized parameter array is skipped.
            if (isParamsValid()) {
                int size = params.length;
                for (int i1 = 0; i1 < size; i1++) {
                    Object param = params[i1];
                    SQLHelper.setParams(ps, parameterIndex, param);
                    parameterIndex += 1;
                }
            }
            // A fixed driver hint of 100 rows per round trip.
            ps.setFetchSize(100);
            rs = ps.executeQuery();
        } catch (SQLException e) {
            CloseUtil.close(conn, ps, rs);
            throw new DBExcuseException(e);
        }
        // A capacity equal to the property count with load factor 1 lets the map hold one entry
        // per property without resizing.
        curRow = new HashMap<>(runtimeEntity.getAllProperties().size(), 1);
    }

    /**
     * The filter goes into SQL only when it exists, is not invalid, and its parameter count fits
     * the maximum from SQLHelper.
     */
    protected boolean isCanFilterInDB() {
        return isRuntimeFilterValid(pushdownableFilter) && !isParamSizeTooLong;
    }

    static boolean isRuntimeFilterValid(IDBRuntimeFilter runtimeFilter) {
        return runtimeFilter != null && !runtimeFilter.isInvalid();
    }

    /**
     * Builds the statement text and appends user-SQL parameters to paramCollection. Take
     * delimiters [ and ], associate name orders, selected columns id and amt, no user SQL and a
     * pushable filter. That gives select [orders].[id], [orders].[amt] from [<wrapped name>] where
     * <filter>. With a user SQL the alias becomes T and the from part is (<db sql>) [T].
     */
    private String makeSqlAndCollectParams(List<Object> paramCollection)
            throws DBKSQLTranslateException, AbstractMacroException, DBKSQLNotSupportException {
        String tableAssociateName = runtimeEntity.getAssociateName();
        String l = jdbcAdapter.getLeftDelimiter();
        String r = jdbcAdapter.getRightDelimiter();
        StringBuilder sqlStringBuilder = new StringBuilder();
        DBSource.UserSQL userSql = dataBase.getUserSql(tableAssociateName);
        // A user SQL is queried as a subquery, so columns are qualified with its alias T rather
        // than the entity name.
        if (userSql != null) {
            tableAssociateName = "T";
        }
        List<String> tableColumnAssociateNames = new ArrayList<String>(runtimeEntity.getSelectedPriProperties().size());
        RuntimeProperty selectedProperty = null;
        for (RuntimeProperty property : runtimeEntity.getSelectedPriProperties()) {
            selectedProperty = property;
            String tableColumnAssociateName = selectedProperty.getAssociateName();
            tableColumnAssociateNames.add(tableColumnAssociateName);
        }
        String columnAssociateName = null;
        // Columns are comma-separated, and the length check skips the separator before the first
        // one.
        if (tableColumnAssociateNames.size() > 0) {
            for (Iterator<String> iterator = tableColumnAssociateNames.iterator(); iterator.hasNext(); ) {
                columnAssociateName = iterator.next();
                if (sqlStringBuilder.length() > 0) {
                    sqlStringBuilder.append(", ");
                }
                sqlStringBuilder.append(l);
                sqlStringBuilder.append(tableAssociateName);
                sqlStringBuilder.append(r);
                sqlStringBuilder.append(".");
                sqlStringBuilder.append(l);
                sqlStringBuilder.append(columnAssociateName);
                sqlStringBuilder.append(r);
            }
        } else {
            // With no selected columns, every column of the alias is read.
            sqlStringBuilder.append(l);
            sqlStringBuilder.append(tableAssociateName);
            sqlStringBuilder.append(r);
            sqlStringBuilder.append(".").append("* ");
        }
        // select is prepended only after the column list is built, so the comma check above sees
        // an empty builder for the first column.
        sqlStringBuilder.insert(0, "select ");
        sqlStringBuilder.append(" from ");
        boolean isConnSupportKsql = jdbcAdapter.isConnSupportKsql();
        // The database-specific user SQL and its parameters come from SQLHelper, using the
        // source's database type and the user context.
        if (userSql != null) {
            sqlStringBuilder.append('(');
            SQLHelper.RuntimeUserSQL runtimeUserSQL = SQLHelper.processUserSQL(userSql, dataBase.getDbType(), userContext);
            String dbSQL = runtimeUserSQL.getSQL();
            List<Object> userSQLParam = runtimeUserSQL.getParam();
            paramCollection.addAll(userSQLParam);
            sqlStringBuilder.append(dbSQL);
            sqlStringBuilder.append(") ");
            sqlStringBuilder.append(l);
            sqlStringBuilder.append(tableAssociateName);
            sqlStringBuilder.append(r);
        } else {
            // A plain table name goes through the adapter before being delimited.
            sqlStringBuilder.append(l);
            sqlStringBuilder.append(jdbcAdapter.wrapTableAssociateName(dataBase, tableAssociateName));
            sqlStringBuilder.append(r);
        }

        // Without this clause the rows are filtered after reading, in
        // innerFilterIfParamSizeTooLong.
        if (isCanFilterInDB()) {
            sqlStringBuilder.append(" where ");
            sqlStringBuilder.append(pushdownableFilter.toSqlWhere(l, r));
        }
        // Inserted last so the dialect marker comes before select.
        if (isConnSupportKsql)
            sqlStringBuilder.insert(0, KSQL_DIALECT);
        return sqlStringBuilder.toString();
    }


    /**
     * Returns null to drop a row. The filter is applied here only when its parameters were too
     * many for SQL. Otherwise the row is returned as is, because the database already filtered it
     * or there is no valid filter.
     */
    private Map<String, Object> innerFilterIfParamSizeTooLong(Map<String, Object> row) {
        if (isParamSizeTooLong && pushdownableFilter != null && !pushdownableFilter.isInvalid()) {
            // filter row internal
            if (pushdownableFilter.innerExcuteFilterWtihRawValue(row)) {
                return row;
            } else {
                return null;
            }
        } else {
            return row;
        }
    }

    /**
     * Keys the row by property name but reads each value by associate name, the name used in the
     * select list. Each value goes through the data convertor with the property's input data type.
     */
    private void readPrimaryRowDataFromResultSet(ResultSet rs) throws SQLException {
        curRow.clear();
        for (RuntimeProperty property : this.runtimeEntity.getSelectedPriProperties()) {
            String columnName = property.getName();
            DataType inputdataType = property.getInputDataType();
            String associateName = property.getAssociateName();
            curRow.put(columnName, this.dataConvertor.getData(rs, associateName, inputdataType));
        }
    }

    /**
     * True when the filter values outnumber the maximum parameter count from SQLHelper.
     */
    private boolean isParamSizeTooLong() {
        return params != null && params.length > SQLHelper.getMaxParamSize();
    }

    /**
     * Binding condition for filter values: the array is present, non-empty and within the limit.
     */
    private boolean isParamsValid() {
        return params != null && params.length > 0 && !isParamSizeTooLong;
    }


    /**
     * Each call consumes result-set rows until one survives both filters, so calling hasNext twice
     * without next skips a row.
     */
    @Override
    public boolean hasNext() throws InterruptedException, AbstractSourceException {
        if (isAlwaysFalse)
            return false;
        Map<String, Object> calculatedRowData = null;
        try {
            Map<String, Object> filterRowData = null;
            while (rs.next()) {
                // Checked once per row so an interrupted request stops a long scan.
                ServerRequestInvokeContext.staticCheckInterrupt(serverRequestInvokeContext);
                // 读取一行里面的所选字段数据
                readPrimaryRowDataFromResultSet(rs);
                filterRowData = innerFilterIfParamSizeTooLong(curRow);// 内存过滤运行时过滤器
                if (filterRowData != null) {
                    // The inherited step adds calculated fields and applies the remaining
                    // filtering. A null result drops the row, and the loop reads the next one.
                    calculatedRowData = this.getRowDataAfterCalculateAndFilter(curRow, runtimeEntity);// 计算字段,然后过滤
                    if (calculatedRowData != null) {
                        // The calculated map becomes the current row that next returns.
                        curRow = calculatedRowData;
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            throw new DBExcuseException(e);
        }
        return false;
    }

    @Override
    public Map<String, Object> next() {
        return curRow;
    }

    @Override
    public void close() {
        CloseUtil.close(conn, ps, rs);
    }


}
