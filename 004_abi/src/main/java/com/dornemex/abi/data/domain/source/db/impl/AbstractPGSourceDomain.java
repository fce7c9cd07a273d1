/*
 * Shared base for PostgreSQL-style sources. It limits the entity, procedure and parameter listings
 * to the configured schema and, when a schema is set, points the connection's search_path at it.
 * It lists the schemas of the configured database, keeping "public" at the front and passing a set
 * of built-in schema names to the base query helper. Stored procedure call strings are prefixed
 * with the quoted schema, and paging appends LIMIT and OFFSET.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.FolderNode;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * PostgreSQL 类数据源的公共实现
 */
public abstract class AbstractPGSourceDomain extends AbstractDBSourceJDBCAdapter {

	/**
	 * Built once in the static block and shared by every instance. getDatabaseNameList passes it
	 * to queryDBNames. Names must match exactly, so only the "_1" temporary schemas are listed
	 * here.
	 */
	private static Set<String> ignoreSchemas = new HashSet<String>();
	static {
		ignoreSchemas.add("gp_toolkit");
		ignoreSchemas.add("pg_toast");
		ignoreSchemas.add("pg_bitmapindex");
		ignoreSchemas.add("pg_aoseg");
		ignoreSchemas.add("pg_catalog");
		ignoreSchemas.add("information_schema");
		ignoreSchemas.add("pg_temp_1");
		ignoreSchemas.add("pg_toast_temp_1");
		
	}

	public AbstractPGSourceDomain() {
		super();
	}

	@Override
	public String getSPCmdFormate(DBSource dbSource) {
		// With schema "sales", this yields {call "sales"."%s"( %s )}. The doubled %% survive the
		// first format as single placeholders, which are later filled with the procedure name and
		// its argument list.
		String format = "{call \"%s\".\"%%s\"( %%s )}";
		return String.format(format, dbSource.getSchema());
	}

	/**
	 * 配置了schema时，将search_path切换到该schema
	 */
	@Override
	protected void setConnectionAttribute(DBSource dataBase, Connection connection) throws SQLException {
		// A blank schema keeps the base class behaviour and does not change search_path.
		if (StringUtils.isBlank(dataBase.getSchema())) {
			super.setConnectionAttribute(dataBase,connection);
		} else {
			// SET runs with auto-commit on, so it takes effect outside any open transaction. On
			// this path the connection is then left with auto-commit set to false.
			connection.setAutoCommit(true);
			String schemaName = StringUtils.isBlank(dataBase.getSchema())?"public":dataBase.getSchema();
			// Quoting keeps the case of the name and escapes embedded quotes. For example, Sales
			// stays "Sales" instead of being folded to sales, and my"s becomes "my""s".
			String sql = String.format("SET search_path TO %s", quoteIdentifier(schemaName));
			PreparedStatement ps = null;
			try {
				ps = connection.prepareStatement(sql);
				ps.execute();
			} finally {
				CloseUtil.close(ps);
			}
			connection.setAutoCommit(false);
		}
	}

	/**
	 * Doubles each embedded double quote and wraps the whole name in double quotes. The identifier
	 * must be non-null.
	 */
	private static String quoteIdentifier(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}
	
	@Override
	public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException{
		DBSource dataBase = (DBSource)source;
		// Both halves bind the database name as CATALOG_NAME. The first half returns only "public"
		// and the second half returns every other schema.
		StringBuilder sql = new StringBuilder("SELECT DISTINCT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA A WHERE A.CATALOG_NAME = ?"
				+ " AND SCHEMA_NAME = 'public'");
		sql.append(" UNION ALL");
		sql.append(" SELECT DISTINCT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA A WHERE A.CATALOG_NAME = ? AND SCHEMA_NAME != 'public'");
		List<String> databaseNameList = queryDBNames((DBSource)source,sql.toString(), new Object[] { dataBase.getDbName(),dataBase.getDbName()},ignoreSchemas);
		// If "public" was not returned, it is inserted at index 0, so the list returned from
		// queryDBNames must be mutable.
		if (!databaseNameList.contains("public"))
			databaseNameList.add(0, "public");
		return databaseNameList;
	}
	
	@Override
	public AbstractNode getUsableEntities(UserContext userContext,AbstractSource source) throws AbstractDBSourceException {
		FolderNode root = new FolderNode();
		DBSource dataBase = (DBSource)source;
		String tableSql = "select tablename from pg_tables where schemaname = ?";
		String viewSql = "select viewname from pg_views where schemaname = ?";
		// A blank schema falls back to "public" here. Neither query has an ORDER BY, so names come
		// back in the server's order.
		String schemaName = StringUtils.isBlank(dataBase.getSchema())?"public":dataBase.getSchema();
	    queryTableLeafNodes(root,dataBase,tableSql, new Object[]{schemaName});
	    queryTableLeafNodes(root,dataBase,viewSql, new Object[]{schemaName});
	    return root;
	}
	
	@Override
	public AbstractNode getStoredProcedures(UserContext userContext,AbstractSource source) throws AbstractDBSourceException {
		FolderNode root = new FolderNode();
		DBSource dataBase = (DBSource)source;
		//查询存储过程
		String sql = "SELECT ROUTINE_NAME AS NAME FROM INFORMATION_SCHEMA.ROUTINES"
				+ " WHERE ROUTINE_CATALOG = ?"
				+ " AND ROUTINE_SCHEMA = ?"
				+ " AND ROUTINE_TYPE  = 'PROCEDURE'"
				+ " ORDER BY ROUTINE_NAME";
		// The schema is bound exactly as configured, without the "public" fallback used for
		// entities. The filled tree is then handed to checkStoredProcedureNameNotRepeat.
		queryLeafNodes(root, dataBase, sql, new Object[]{dataBase.getDbName(),dataBase.getSchema()}, "storedProcedure");
		checkStoredProcedureNameNotRepeat(root);
		return root;
	}

	@Override
	public List<StoredProcedureParameter> getStoredProcedureParameters(UserContext userContext,AbstractSource source,String storedProcedureName)
			throws AbstractDBSourceException {
		//查询存储过程参数
		String sql = "SELECT P.PARAMETER_NAME,P.DATA_TYPE, P.PARAMETER_MODE FROM INFORMATION_SCHEMA.ROUTINES R"
				+ " JOIN INFORMATION_SCHEMA.PARAMETERS P ON R.SPECIFIC_NAME=P.SPECIFIC_NAME"
				+ " WHERE R.ROUTINE_NAME=? AND R.ROUTINE_SCHEMA=?"
				+ " ORDER BY R.ROUTINE_NAME, P.ORDINAL_POSITION";
		DBSource dataBase = (DBSource)source;
		// Routines and parameters are joined on SPECIFIC_NAME and sorted by ORDINAL_POSITION, so
		// each routine's parameters come back in declared order.
		return queryStoredProcedureParams(sql, dataBase,new Object[]{storedProcedureName,dataBase.getSchema()});
	}

	@Override
	public String getPageSql(String sql,long offset,int limit,Integer ksqlDbType) {
		// For example, "select * from t" with offset 40 and limit 20 becomes "select * from t
		// limit 20 offset 40". ksqlDbType is not used.
		sql += " limit "+limit+" offset "+offset;
		return sql;
	}
}
