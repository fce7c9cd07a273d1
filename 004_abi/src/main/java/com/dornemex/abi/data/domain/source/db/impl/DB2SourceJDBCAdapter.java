/*
 * Adapts the shared JDBC source logic to IBM DB2. It builds the URL with a currentSchema setting,
 * reads schema, table, view and stored-procedure lists from the DB2 catalog views, and reads
 * procedure parameters in declaration order. Connections are set read-only with auto-commit, and
 * the version query reads the instance service level.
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

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class DB2SourceJDBCAdapter extends AbstractDBSourceJDBCAdapter{
	
	public static final String URL_TEMPLATE = "jdbc:db2://%s:%s/%s:currentSchema=%s;retrieveMessagesFromServerOnGetMessage=true;";	
	/**
	 * Used whenever any advanced setting is present. It formats six values: address, port,
	 * database, schema, charset and timezone.
	 */
	public static final String URL_CUSTOM_TEMPLATE = "jdbc:db2://%s:%s/%s:currentSchema=%s;"+ "useUnicode=true&characterEncoding=%s;" + "useTimezone=true&serverTimezone=%s;";
	public static final String DRIVER = "com.ibm.db2.jcc.DB2Driver";
	
	private DB2SourceJDBCAdapter() {
		
	}
	
	public static AbstractDBSourceJDBCAdapter newInstance() {
		return new DB2SourceJDBCAdapter();
	}
	
	@Override
    public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException {
		
		DBSource dbSource = (DBSource) source;
		String sql = "select SCHEMANAME from syscat.schemata";
		
        // A null ignore set means every schema is returned, including system ones.
        return queryDBNames(dbSource, sql, null, null);
    }
	
    @Override
	public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
		FolderNode root = new FolderNode();
		DBSource dataBase = (DBSource) source;
		// Matches both tables (T) and views (V). Only objects whose creator equals the configured
		// schema are listed, and the schema is bound as a parameter.
		String sql = "select name from sysibm.systables where ( type=\'T\' or type=\'V\' ) and creator = ? ";
		
		queryTableLeafNodes(root, dataBase, sql, new Object[]{dataBase.getSchema()});
		return root;
	}
    
	@Override
	public String getJDBCUrl(DBSource dataBase) {
		String charset = dataBase.getAdvanceSetting().getCharset();
		String timezone = dataBase.getAdvanceSetting().getTimezone();
		String otherSetting = dataBase.getAdvanceSetting().getOtherSetting();
		// The plain template is chosen only when all three settings are null. If any one is set,
		// the custom template is used, and the unset values there are formatted as "null".
		if(charset == null && timezone == null && otherSetting == null)
			return String.format(URL_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName(), dataBase.getSchema());
		String url = String.format(URL_CUSTOM_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName(), dataBase.getSchema(), charset,timezone);
		if(otherSetting != null) {
			// Appended right after the trailing ";" of the template, with no separator added.
			url += otherSetting;
		}
		return url;
	}
	
	@Override
	public String getDriverClassName() {
		return DRIVER;
	}
	
	@Override
	public AbstractNode getStoredProcedures(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
		FolderNode root = new FolderNode();
		DBSource dataBase = (DBSource)source;
		// Only PROCNAME is selected, with no schema filter, so same-named procedures from
		// different schemas produce equal leaf names. That is why the tree is checked for repeats
		// right after it is filled.
		String sql = "SELECT PROCNAME AS NAME FROM SYSCAT.PROCEDURES WHERE DEFINER != 'SYSIBM' ORDER BY PROCNAME";
		queryLeafNodes(root, dataBase, sql, null, "storedProcedure");
		checkStoredProcedureNameNotRepeat(root);
        return root;
	}
	
	@Override
	public List<StoredProcedureParameter> getStoredProcedureParameters(
			UserContext userContext, AbstractSource source,String storedProcedureName)
			throws AbstractDBSourceException {
		
		// ORDER BY ORDINAL returns the parameters in declaration order. Procedures are matched by
		// name alone, across all schemas.
		String sql = "SELECT PARMNAME,TYPENAME,PARM_MODE FROM SYSIBM.SYSPROCPARMS" + " WHERE PROCNAME = ? ORDER BY ORDINAL";
		DBSource dataBase = (DBSource) source;
        return queryStoredProcedureParams(sql, dataBase, new Object[]{storedProcedureName});
	}
	
	@Override
	protected void setConnectionAttribute(DBSource dataBase, Connection connection) throws SQLException {
	    // Metadata browsing needs no writes, so the connection is marked read-only and each
	    // statement commits on its own.
	    connection.setReadOnly(true);
	    connection.setAutoCommit(true);
	}
	
	@Override
	public String getSelectVersionSql() {
	    return "SELECT SERVICE_LEVEL AS VERSION FROM TABLE (SYSPROC.ENV_GET_INST_INFO())";
	}
}
