/*
 * Adapts a database reached through its own JDBC driver to the shared adapter contract. It builds
 * the URL against a fixed default database name, takes connections from the pool and sets them
 * writable with auto-commit off. It lists schemas and tables with "show" statements and reads
 * column metadata with "show columns". Table reading goes one level deep: doGetTable parses the
 * base fields, then, when the source asks for entries, calls itself for each entry name with deep
 * search off and attaches each result. Failures carrying an SQLException are sorted by error code
 * into specific exceptions, and executeQuery returns a stub that keeps the connection, statement
 * and result set open.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.JDBCConnectionPool;
import com.dornemex.abi.data.domain.source.db.JDBCModel;
import com.dornemex.abi.data.domain.source.db.TableFieldHelper;
import com.dornemex.abi.data.domain.source.db.query.DBQueryRunner;
import com.dornemex.abi.data.domain.source.db.query.ResultSetHandler;
import com.dornemex.abi.data.domain.source.db.resultset.ResultSetStub;
import com.dornemex.abi.data.domain.source.db.util.SQLHelper;
import com.dornemex.abi.data.domain.source.db.validate.SqlValidatorUtil;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.db.AbstractDBConnectException;
import com.dornemex.abi.data.exception.db.DBConnectionOpenException;
import com.dornemex.abi.data.exception.superquery.SuperQueryExecuteException;
import com.dornemex.abi.data.exception.superquery.SuperQueryNoDbPermException;
import com.dornemex.abi.data.exception.superquery.SuperQueryNotDeployException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.runtime.FlyDBTable;
import com.dornemex.abi.data.model.runtime.Table;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.FolderNode;
import com.dornemex.abi.data.model.vo.LeafNode;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <ul>
 * <li>超对查询数据源 jdbc 工具类</li>
 * </ul>
 */
@SuppressWarnings("unused")
public class FlyDBSourceJDBCAdapter extends AbstractDBSourceJDBCAdapter {

	/**
	 * flydb驱动名称
	 */
	private static final String DRIVER = "kd.bos.flydb.jdbc.Driver";
	/**
	 * 超对默认数据库名称
	 */
	private static final String DEFAULT_DB_NAME = "cosmic_db";
	public final static String ENTRIES = "3";
	public final static String SUB_ENTRIES = "4";

	/**
	 * Identifiers are quoted with a backtick on both sides; doGetTable uses these to wrap table
	 * names.
	 */
	@Override
	public String getLeftDelimiter() {
		return "`";
	}

	@Override
	public String getRightDelimiter() {
		return "`";
	}

	/**
	 * Adds a trivial condition only when the lowercased SQL has no " where " token, leaving a
	 * where clause that further conditions joined by "and" can extend; e.g. "select a from t"
	 * becomes "select a from t where 1 = 1". Any " where " counts, including one inside a
	 * subquery, and a where next to a tab or newline is not matched.
	 */
	@Override
	public String appendWhereClause(String sql) {
		String sqlTolowerCase = sql.toLowerCase();
		if (sqlTolowerCase.contains(" where ")) {
			return sql;
		}

		return sql + " where 1 = 1";
	}

	public static AbstractDBSourceJDBCAdapter newInstance() {
		return new FlyDBSourceJDBCAdapter();
	}

	@Override
	public String getDriverClassName() {
		return DRIVER;
	}

	/**
	 * 超对jdbcurl
	 */
	private static final String URL_SIMPLE = "jdbc:flydb://%s?database=%s";
	/**
	 * The schema form needs three format arguments in this order: address, database name, schema.
	 */
	private static final String URL_CUSTOM = URL_SIMPLE + "&schema=%s";

	/**
	 * The database name is always the default one; only a null schema selects the simple form, so
	 * an empty schema still produces the schema form.
	 */
	@Override
	public String getJDBCUrl(DBSource dataBase) {
		String schema = dataBase.getSchema();
		String url = dataBase.getDbAddress();
		if (schema != null) {
			return String.format(URL_CUSTOM, url, DEFAULT_DB_NAME, schema);
		}

		return String.format(URL_SIMPLE, url, DEFAULT_DB_NAME);
	}

	/**
	 * Source parameters and the driver are checked before a pooled connection is taken; any pool
	 * failure becomes DBConnectionOpenException.
	 */
	@Override
	public Connection getConnectionImpl(DBSource dataBase)throws AbstractDBConnectException {
		// 校验数据库参数
		JDBCModel jdbcModel = checkerDataBaseParams(dataBase);
		checkDriver(jdbcModel);
		Connection conn;
		try {
			conn = JDBCConnectionPool.getConnectionFromPool(jdbcModel);
		} catch (Exception e) {
			throw new DBConnectionOpenException(e);
		}
		// If applying the attributes fails, the connection is closed before the error is rethrown
		// unchecked, so a partly configured connection is not returned.
		try {
			setConnectionAttribute(dataBase, conn);
		} catch (SQLException e) {
			CloseUtil.close(conn);
			throw new RuntimeException(e);
		}

		return conn;
	}

	/**
	 * Runs "show schemas" and maps each schema name to its alias, using the name when the alias is
	 * null or empty; a duplicate name keeps the last row's alias.
	 */
	@Override
	public Map<String, String> getUsableSchemas(UserContext userContext, DBSource source) 
			throws AbstractSourceException,AbstractIntegratedException {
		try {
			DBQueryRunner qRunner = new DBQueryRunner(this.getConnectionProvider(source));
			return qRunner.query("show schemas", new ResultSetHandler<Map<String,String>>(){
				@Override
				public Map<String,String> handle(ResultSet rs) throws SQLException {
					Map<String,String> schemas = new HashMap<>(8);
					while(rs.next()) {
						String schemaName = rs.getString("schema_name");
						String schemaAlias = rs.getString("schema_alias");
						if(StringUtils.isEmpty(schemaAlias)) schemaAlias = schemaName;
						schemas.put(schemaName, schemaAlias);
					}

					return schemas;
				}
			}, new Object[0]);
		}catch(RuntimeException e) {

			// A RuntimeException caused by an SQLException is sorted by error code: 1089 or 1067
			// gives SuperQueryExecuteException and 20002 gives SuperQueryNotDeployException. Other
			// codes and other causes fall through to DBConnectionOpenException.
			Throwable cause = e.getCause();
			if(cause instanceof SQLException) {
				SQLException sqlException = (SQLException) cause;

				int errorCode = sqlException.getErrorCode();
				if (errorCode == 1089 || errorCode == 1067) {
					throw new SuperQueryExecuteException(e);
				}

				if (errorCode == 20002) {
					throw new SuperQueryNotDeployException(e);
				}
			}

			throw new DBConnectionOpenException(e);
		} catch (SQLException e) {
			throw new DBConnectionOpenException(e);
		}
	}

	/**
	 * Tables come from "show tables" with no parameters through the base class's table query and
	 * are returned under a new root folder.
	 */
	public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
		FolderNode root = new FolderNode();
		this.queryTableLeafNodes(root, (DBSource) source, "show tables", null);
		return root;
	}

	/**
	 * Builds one leaf per row, named by table_name and displayed by table_alias when that is
	 * non-null, with the caller's leaf type. Only a null alias falls back here, so an empty alias
	 * is shown as empty. Children are added only after the whole result set is read, so a failed
	 * query leaves the root unchanged.
	 */
	@Override
	protected void queryLeafNodes(FolderNode root, DBSource dataBase, String tableQuerySql, Object[] params,
			String leafNodeType) throws AbstractDBSourceException {
		try {
			DBQueryRunner qRunner = new DBQueryRunner(getConnectionProvider(dataBase));
			List<LeafNode> children = qRunner.query(tableQuerySql, new ResultSetHandler<List<LeafNode>>() {
				@Override
				public List<LeafNode> handle(ResultSet rs) throws SQLException {
					List<LeafNode> children = new ArrayList<>(10);
					while (rs.next()) {
						String tableName = rs.getString("table_name");
						String tableAlias = rs.getString("table_alias");

						LeafNode leafNode = new LeafNode();
						leafNode.setName(tableName);
						leafNode.setDisplayName(tableAlias != null ? tableAlias : tableName);
						leafNode.setCommentInfo(tableName);
						leafNode.setType(leafNodeType);
						children.add(leafNode);
					}
					return children;
				}
			}, params);

			for (LeafNode node : children) {
				root.addChild(node);
			}
		} catch (SQLException e) {
			throw AbstractDBSourceException.parseSQLException(e);
		}
	}

	/**
	 * Whether entry sub-tables are read is decided by the source's isQueryEntries flag.
	 */
	protected Table getTable(Connection conn, DBSource dbSource, String tableAssociateName, TableFieldHelper tableFieldHelper) throws SQLException {
		return doGetTable(conn, dbSource, tableAssociateName, dbSource.isQueryEntries(), tableFieldHelper);
	}

	/**
	 * 查询超对字段信息
	 * 
	 * @param dbSource
	 * @param tableAssociateName 数据表名
	 * @param deepSearch         是否查询分录
	 */
	private Table doGetTable(Connection conn, DBSource dbSource, String tableAssociateName, boolean deepSearch, TableFieldHelper tableFieldHelper) throws SQLException {
		// The table name passes through wrapTableAssociateName and is then backtick-quoted, and
		// the statement is validated against the source's database type before it runs. Only the
		// statement and result set are closed here; the connection stays open for the caller and
		// for the nested entry lookups that reuse it.
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			// 分两步读取表字段：1.先读取基础字段，2.获取超对分录实体，然后再读取其余字段
			String sql = String.format("show columns from %s", getLeftDelimiter() + wrapTableAssociateName(dbSource, tableAssociateName) + getRightDelimiter());
			SqlValidatorUtil.doValidate(sql,dbSource.getDbType());
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			FlyDBTable table = new FlyDBTable();
			table.setSource(dbSource.getName());
			table.setName(tableAssociateName);
			tableFieldHelper.parseFlyDBFields(rs, table);

			// 根据条件，获取分录对象
			if (deepSearch) {
				// Entry names come from the fields just parsed, so this must follow
				// parseFlyDBFields; the nested calls pass false, so entries of entries are not
				// read.
				addEntryEntity(conn, dbSource, table.getEntryNames(), table, tableFieldHelper);
			}

			return table;
		} finally {
			CloseUtil.close(ps, rs);
		}
	}

	/**
	 * 添加超对分录对象实体
	 */
	private void addEntryEntity(Connection conn, DBSource dbSource, Set<String> entryNames, FlyDBTable table
			                               ,TableFieldHelper tableFieldHelper) {
		// A null entry set means there is nothing to attach.
		if (entryNames == null) {
			return;
		}

		for (String name : entryNames) {
			FlyDBTable flyDBTable;
			// A failed entry is logged and skipped, so one unreadable entry neither stops the
			// others nor fails the parent table.
			try {
				flyDBTable = (FlyDBTable) doGetTable(conn, dbSource, name, false, tableFieldHelper);
			} catch (SQLException e) {
				LogUtil.error("Failed to obtain super query entity entry metadata: " + e);
				continue;
			}

			// The display name comes from the parent's entry-name map; a name missing there gives
			// null.
			String displayName = table.getEntryNameMaps().get(name);
			flyDBTable.setDisplayName(displayName);
			table.addEntry(name, flyDBTable);
		}
	}

	@Override
	protected void setConnectionAttribute(DBSource dataBase, Connection connection) throws SQLException {
		connection.setReadOnly(false);
		connection.setAutoCommit(false);
	}

	/**
	 * This source offers no database list, stored procedures or procedure parameters: all three of
	 * these methods return null.
	 */
	@Override
	public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException {
		return null;
	}

	@Override
	public AbstractNode getStoredProcedures(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
		return null;
	}

	@Override
	public List<StoredProcedureParameter> getStoredProcedureParameters(UserContext userContext, AbstractSource source, String storedProcedureName) throws AbstractDBSourceException {
		return null;
	}

	/**
	 * On success the connection and statement are not closed here but handed to the returned stub
	 * together with the result set.
	 */
	@Override
	public ResultSet executeQuery(UserContext userContext, DBSource dataBase, String sql, List<Object> params) 
			throws SQLException, AbstractDBSourceException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection(dataBase);
		}catch(RuntimeException runtimeException) {

			// A RuntimeException caused by an SQLException with code 1089 or 1067 becomes
			// SuperQueryNoDbPermException; any other RuntimeException is rethrown as is, and
			// checked exceptions are wrapped in SQLException.
			Throwable cause = runtimeException.getCause();
			if(cause instanceof SQLException) {
				SQLException sqlException = (SQLException) cause;

				int errorCode = sqlException.getErrorCode();
				if(errorCode == 1089 || errorCode == 1067) {
					throw new SuperQueryNoDbPermException(cause);
				}
			}

			throw runtimeException;
		}catch (Exception e) {
			CloseUtil.close(conn, ps, rs);
			throw new SQLException(e.getMessage(), e);
		}
		try {
			// The SQL passes through checkAndAddKSqlDialect before validation, so the validator
			// checks the final text.
			sql = checkAndAddKSqlDialect(sql);
			SqlValidatorUtil.doValidate(sql,dataBase.getDbType());
			ps = conn.prepareStatement(sql);
			setQueryTimeout(userContext, ps);

			// Rows are fetched 100 at a time; parameters are bound in list order to 1-based
			// positions, and a null or empty list binds nothing.
			ps.setFetchSize(100);
			if (params != null && !params.isEmpty()) {
				for (int i = 0, len = params.size(); i < len; i++) {
					Object param = params.get(i);
					SQLHelper.setParams(ps, i + 1, param);
				}
			}

			// The wrapped statement runs the query, but the stub receives the unwrapped statement.
			PreparedStatement wrapped = wrapPrepareStatement(sql, ps);
			rs = wrapped.executeQuery();
			return ResultSetStub.createStub(conn, ps, rs);
		} catch (SQLException e) {
			CloseUtil.close(conn, ps, rs);
			throw e;
		} catch (Exception e) {
			CloseUtil.close(conn, ps, rs);
			throw new SQLException(e.getMessage(), e);
		}
	}
}
