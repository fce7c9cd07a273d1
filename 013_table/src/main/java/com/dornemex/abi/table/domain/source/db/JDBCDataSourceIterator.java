/*
 * Runs a single SELECT for one runtime entity against a JDBC source and exposes the result rows
 * one at a time as column-name-to-value maps. The constructor asks the source domain for a filter
 * prediction. If the filter can never match, it opens nothing, and hasNext always returns false.
 * Otherwise it collects the pushdown filter's parameters, builds the SQL, binds user-SQL
 * parameters and then filter parameters, and executes the query. hasNext advances the result set,
 * refills a shared map and applies an in-memory filter when there are too many parameters to push
 * down. It then applies the base class's calculation and filtering, and next returns that map.
 * close releases the connection, statement and result set.
 */
package com.dornemex.abi.table.domain.source.db;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.dataconvert.IResultSetDataConvertor;
import com.dornemex.abi.data.domain.source.db.dataconvert.impl.DefaultResultSetDataConvertor;
import com.dornemex.abi.data.domain.source.db.util.SQLHelper;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.db.DBExcuseException;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.RuntimeFilterUtil;
import com.dornemex.abi.data.model.runtime.RuntimeProperty;
import com.dornemex.abi.data.model.runtime.db.IDBRuntimeFilter;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.table.domain.source.AbstractDataSourceIterator;
import com.dornemex.abi.util.CloseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基于JDBC的数据源迭代器，底层封装JDBC相关API的数据源迭代器
 *
 */
public class JDBCDataSourceIterator extends AbstractDataSourceIterator {

    /**
     * When true, the connection, statement and result set stay null and no SQL is built.
     */
    private boolean isAlwaysFalse;

    private AbstractDBSourceJDBCAdapter jdbcAdapter;
    private DBSource dataBase;
    private IResultSetDataConvertor dataConvertor;
    private IDBRuntimeFilter pushdownableFilter;//可推送数据库的过滤条件
    //JDBC
    private Connection conn = null;
    private PreparedStatement ps = null;
    private ResultSet rs = null;
    private String sql;
    //预编译SQL参数
    private Object[] params;
    /**
     * When true, the WHERE clause is omitted and the filter is applied row by row in
     * innerFilterIfParamSizeTooLong.
     */
    private boolean isParamSizeTooLong;

    private Map<String, Object> oneRowMap = null;//一行数据 无效率损失 只是为了防止频繁构建 map

    public JDBCDataSourceIterator(UserContext userContext, DBSourceDomain dbSourceDomain,RuntimeEntity runtimeEntity)
            throws AbstractSourceException {
        super(userContext, runtimeEntity);
        this.dataConvertor = new DefaultResultSetDataConvertor();
        this.dataBase = (DBSource) runtimeEntity.getSource();
        this.jdbcAdapter = dbSourceDomain.getJdbcAdapter();
        RuntimeFilterUtil.Prediction prediction = dbSourceDomain.initDBRuntimeFilter(runtimeEntity);
        this.isAlwaysFalse = prediction.isAlwaysFalse();
        if (isAlwaysFalse) {
            return;
        }
        //构建SQL，对于业务永假表达式不必压入数据库执行全部过滤逻辑，因为其永远不会命中
        this.pushdownableFilter = (IDBRuntimeFilter) runtimeEntity.getPushdownableFilter();
        // Parameters must be collected before makeSqlAndCollectParams runs, because that method
        // reads isParamSizeTooLong to decide whether to emit a WHERE clause.
        if (pushdownableFilter != null) {
            List<Object> paramList = new ArrayList<>();
            pushdownableFilter.collectParamValue(paramList);
            params = paramList.toArray();
            isParamSizeTooLong = isParamSizeTooLong();
        }
        // User-SQL parameters belong to the subquery in the FROM clause, which comes before the
        // WHERE clause, so they are kept separate and bound first.
        List<Object> userSQLParam = new ArrayList<>();
        sql = makeSqlAndCollectParams(userSQLParam);
        //执行SQL，获取结果集
        conn = jdbcAdapter.getConnection(dataBase);

        try {
            ps = conn.prepareStatement(sql);
            // JDBC indexes start at 1, and the same counter runs through both loops, so filter
            // parameters follow the user-SQL parameters, e.g. 2 user parameters then filter
            // parameters at indexes 3, 4 and so on.
            int parameterIndex = 1;
            int c = userSQLParam.size();
            for (int i = 0; i < c; i++) {
                SQLHelper.setParams(ps, parameterIndex, userSQLParam.get(i));
                parameterIndex++;
            }
            // Filter parameters are bound only when there is at least one and the count is within
            // the limit, which matches the case where a WHERE clause with placeholders was
            // emitted.
            if (isParamsValid()) {
                int size = params.length;
                for (int i = 0; i < size; i++) {
                    SQLHelper.setParams(ps, parameterIndex, params[i]);
                    parameterIndex++;
                }
            }
            ps.setFetchSize(100);
            rs = ps.executeQuery();

        } catch (SQLException e) {
            // Resources are released before the error is rethrown, because the caller gets no
            // iterator to close.
            CloseUtil.close(conn, ps, rs);
            throw new DBExcuseException(e);
        }
        // The capacity equals the property count with load factor 1.0, so e.g. 8 properties give a
        // threshold of 8, and one full row never triggers a rehash.
        oneRowMap = new HashMap<>(runtimeEntity.getAllProperties().size(), 1.0f);
    }

    private boolean isCanFilterInDB() {
        // The WHERE clause is pushed down only when the filter exists, is valid and its parameter
        // count is within the limit.
        return isRuntimeFilterValid(pushdownableFilter) && !isParamSizeTooLong;
    }

    private static boolean isRuntimeFilterValid(IDBRuntimeFilter runtimeFilter) {
        return runtimeFilter != null && !runtimeFilter.isInvalid();
    }

    /**
     * Builds "select <columns> from <source> [where ...]". For example, with backtick delimiters,
     * table t and columns a and b, it builds select `t`.`a`, `t`.`b` from `<wrapped t>`. User-SQL
     * parameters are added to paramCollection.
     */
    private String makeSqlAndCollectParams(List<Object> paramCollection) throws AbstractSourceException {
        //拼接SQL
        String tableAssociateName = runtimeEntity.getAssociateName();
        String leftDelimiter = jdbcAdapter.getLeftDelimiter();
        String rightDelimiter = jdbcAdapter.getRightDelimiter();
        StringBuilder sqlBuilder = new StringBuilder();
        DBSource.UserSQL userSQL = dataBase.getUserSql(tableAssociateName);
        if (userSQL != null) {
            //用户sql作为一张子查询，绑定上一个虚拟表名
            tableAssociateName = "T";
        }
        List<String> tableColumnAssociateNames = new ArrayList<>(runtimeEntity.getSelectedPriProperties().size());
        for(RuntimeProperty property : runtimeEntity.getSelectedPriProperties()){
            // Properties marked as not existing are left out of the SELECT, and
            // readPrimaryRowDataFromResultSet fills them with null instead.
            if(property.getProperty().isNotExisted()){
                continue;
            }
            tableColumnAssociateNames.add(property.getAssociateName());
        }
        if (tableColumnAssociateNames.size() > 0) {
            for (String columnAssociateName : tableColumnAssociateNames) {
                if (sqlBuilder.length() > 0) {
                    sqlBuilder.append(", ");
                }
                sqlBuilder.append(leftDelimiter);
                sqlBuilder.append(tableAssociateName);
                sqlBuilder.append(rightDelimiter);
                sqlBuilder.append(".");
                sqlBuilder.append(leftDelimiter);
                sqlBuilder.append(columnAssociateName);
                sqlBuilder.append(rightDelimiter);
            }
        } else {
            sqlBuilder.append(leftDelimiter);
            sqlBuilder.append(tableAssociateName);
            sqlBuilder.append(rightDelimiter);
            sqlBuilder.append(".* ");
        }
        // "select " is prepended only after the column list is built, because the loop above uses
        // a non-empty builder to decide when to add a comma.
        sqlBuilder.insert(0, "select ");
        sqlBuilder.append(" from ");
        boolean isConnSupportKsql = jdbcAdapter.isConnSupportKsql();
        if (userSQL != null) {
            sqlBuilder.append('(');
            // The user SQL is processed for the database type and user context, and its
            // placeholders' values are handed back through paramCollection.
            SQLHelper.RuntimeUserSQL runtimeUserSQL = SQLHelper.processUserSQL(userSQL, dataBase.getDbType(), userContext);
            String dbSQL = runtimeUserSQL.getSQL();
            List<Object> userSQLParams = runtimeUserSQL.getParam();
            paramCollection.addAll(userSQLParams);
            sqlBuilder.append(dbSQL);
            sqlBuilder.append(") ");
            sqlBuilder.append(leftDelimiter);
            sqlBuilder.append(tableAssociateName);
            sqlBuilder.append(rightDelimiter);
        } else {
            sqlBuilder.append(leftDelimiter);
            sqlBuilder.append(jdbcAdapter.wrapTableAssociateName(dataBase, tableAssociateName));
            sqlBuilder.append(rightDelimiter);
        }
        if (isCanFilterInDB()) {
            sqlBuilder.append(" where ");
            sqlBuilder.append(pushdownableFilter.toSqlWhere(leftDelimiter, rightDelimiter));
        }
        if (isConnSupportKsql) {
            // The dialect marker must precede everything, so it is inserted at position 0 after
            // the rest of the statement is complete.
            sqlBuilder.insert(0, "/*dialect*/");
        }
        return sqlBuilder.toString();
    }

    //如果参数太长，不在数据库中过滤，在这里进行过滤
    private Map<String, Object> innerFilterIfParamSizeTooLong(Map<String, Object> rowMap) {
        if (!isParamSizeTooLong) {//如果没有超长，已经在数据库中过滤过
            return rowMap;
        }
        //接下来只处理超长的情况
        if (pushdownableFilter == null || pushdownableFilter.isInvalid()) {// 当过滤条件无效，需要返回所有数据
            return rowMap;
        }
        // In the too-long case the row is kept only if the filter, evaluated against the raw
        // column values, returns true.
        if (pushdownableFilter.innerExcuteFilterWtihRawValue(rowMap)) {
            return rowMap;
        }
        return null;
    }

    /**
     * Reads each selected column by its associate name, which is the alias used in the SELECT, and
     * stores the value under the property name. The typed read is delegated to the data convertor.
     */
    private void readPrimaryRowDataFromResultSet(ResultSet resultSet) throws SQLException {
        oneRowMap.clear();
        for (RuntimeProperty property : runtimeEntity.getSelectedPriProperties()) {
            String columnName = property.getName();
            DataType inputDataType = property.getInputDataType();
            String associateName = property.getAssociateName();
            // Non-existing properties still get a key with a null value, so every selected name is
            // present in the row.
            if (property.getProperty().isNotExisted()) {
                oneRowMap.put(columnName, null);
                continue;
            }
            oneRowMap.put(columnName, dataConvertor.getData(resultSet, associateName, inputDataType));
        }
    }

    private boolean isParamSizeTooLong() {
        // The check is strictly greater than: a count equal to SQLHelper.getMaxParamSize() is
        // still pushed down.
        return params != null && params.length > SQLHelper.getMaxParamSize();
    }

    private boolean isParamsValid() {
        return params != null && params.length > 0 && !isParamSizeTooLong;
    }

    @Override
    public boolean hasNext() throws InterruptedException, AbstractSourceException {
        if (isAlwaysFalse) {
            return false;
        }
        try {
            while (rs.next()) {
                // The interrupt check runs for every fetched row, including rows that are skipped,
                // so long runs of filtered-out rows can still be cancelled.
                ServerRequestInvokeContext.staticCheckInterrupt(serverRequestInvokeContext);
                readPrimaryRowDataFromResultSet(rs);
                Map<String, Object> innerFilterRow = innerFilterIfParamSizeTooLong(oneRowMap);
                if (innerFilterRow != null) {
                    Map<String, Object> calculatedRowData = getRowDataAfterCalculateAndFilter(oneRowMap, runtimeEntity);
                    if (calculatedRowData != null) {
                        // The map that next returns becomes oneRowMap, so the following hasNext
                        // call clears and refills the same map. A caller must copy a row it needs
                        // to keep.
                        oneRowMap = calculatedRowData;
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
        // Does not advance. It returns the row found by the last hasNext call, an empty map before
        // the first call, or null when the filter is always false.
        return oneRowMap;
    }

    @Override
    public void close() {
        CloseUtil.close(conn, ps, rs);
    }
}
