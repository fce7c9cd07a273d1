/*
 * Adapts a database whose JDBC URL names only host and port to the shared adapter contract,
 * reading its catalog from USER_* dictionary views. Database names come from USER_USERS minus a
 * fixed set of system users, tables and stored procedures come from USER_TABLES and USER_OBJECTS,
 * and procedure parameters come from USER_ARGUMENTS. Table names are qualified with the source's
 * database name. Each new connection has its search_path set to the configured schema, or to
 * public when none is set.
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
 * <ul>
 * <li>GaussDB 100 版本 数据源 jdbc 工具类</li>
 * </ul>
 */
public class GaussDB100SourceJDBCAdapter extends AbstractDBSourceJDBCAdapter {
	/**
	 * Only address and port fill the URL; the login timeout is fixed at 10.
	 */
	public static final String URL_TEMPLATE = "jdbc:zenith:@%s:%s?loginTimeout=10";
	public static final String DRIVER = "com.huawei.gauss.jdbc.ZenithDriver";
	
    /**
     * User names left out of the database list; filled once in the static block and passed to
     * queryDBNames.
     */
    private static Set<String> ignoreDBs = new HashSet<>();
    
	static {
		ignoreDBs.add("SYS");
		ignoreDBs.add("SYSTEM");
		ignoreDBs.add("DBA_USER");
		ignoreDBs.add("PUBLIC");
	}
	
	private GaussDB100SourceJDBCAdapter() {
	}

	public static AbstractDBSourceJDBCAdapter newInstance() {
		return new GaussDB100SourceJDBCAdapter();
	}
	
	@Override
	public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException {
		DBSource dbSource = (DBSource) source;
		String sql = "SELECT USERNAME FROM USER_USERS";
		return queryDBNames(dbSource, sql, null, ignoreDBs);
	}
	
	@Override
	public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source)
			throws AbstractDBSourceException {
		FolderNode root = new FolderNode();
		DBSource dataBase = (DBSource) source;
		String tableSql = "SELECT TABLE_NAME FROM USER_TABLES ORDER BY TABLE_NAME";
		// Tables are listed in name order, with an empty parameter array.
		this.queryTableLeafNodes(root, dataBase, tableSql, new Object[] {});
		return root;
	}

	@Override
	public String getJDBCUrl(DBSource dbSource) {
		return String.format(URL_TEMPLATE, dbSource.getDbAddress(), dbSource.getDbPort());
	}
	
	@Override
	public String getDriverClassName() {
		return DRIVER;
	}
	
	@Override
	public AbstractNode getStoredProcedures(UserContext userContext, AbstractSource source)
			throws AbstractDBSourceException {
		DBSource dbSource = (DBSource) source;
		FolderNode root = new FolderNode();
		String sql = "SELECT OBJECT_NAME FROM USER_OBJECTS WHERE OBJECT_TYPE='PROCEDURE' ORDER BY OBJECT_NAME";
		// Procedures become leaves of type "storedProcedure", in name order.
		this.queryLeafNodes(root, dbSource, sql, new Object[] {},
				"storedProcedure");
		return root;
	}
	
	@Override
    public List<StoredProcedureParameter> getStoredProcedureParameters(UserContext userContext, AbstractSource source, String storedProcedureName) throws AbstractDBSourceException {
		DBSource dbSource = (DBSource) source;
		String sql = "SELECT PARAMETER.ARGUMENT_NAME AS PARAMETERNAME, PARAMETER.DATA_TYPE AS PARAMETERTYPE, PARAMETER.IN_OUT AS PARAMETERISOUTPUT FROM USER_ARGUMENTS PARAMETER WHERE PARAMETER.OBJECT_NAME = ? ORDER BY PARAMETER.POSITION";
		// The procedure name is the only bound parameter, and rows come back in argument position
		// order.
		return queryStoredProcedureParams(sql, dbSource, new Object[]{storedProcedureName});
	}
	
	/**
	 * Qualifies as database.table without quoting; e.g. database D and table T give D.T.
	 */
	@Override
	public String wrapTableAssociateName(DBSource dbSource, String tableAssociateName) {
		return dbSource.getDbName() + "." + tableAssociateName;
	}
	
	/**
	 * Auto-commit is on while the search_path statement runs, so it takes effect without an
	 * explicit commit, and is turned off afterwards for later work. A blank schema uses public
	 * unquoted; any other schema is quoted by quoteIdentifier.
	 */
	@Override
	protected void setConnectionAttribute(DBSource dataBase, Connection connection) throws SQLException {
		connection.setAutoCommit(true);
		String schemaName = StringUtils.isBlank(dataBase.getSchema())?"public" : quoteIdentifier(dataBase.getSchema());
		// point search_path at the configured schema, defaulting to public
		String sql = String.format("SET search_path TO %s", schemaName);
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(sql);
			ps.execute();
		} finally {
			CloseUtil.close(ps);
		}
		connection.setAutoCommit(false);
	}

	/**
	 * Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
