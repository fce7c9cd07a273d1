/*
 * Adapts the shared JDBC source logic to the DM database, where the configured database name acts
 * as a schema owner. Every connection switches its session schema before use, falling back to the
 * upper-cased user name. Table, schema and procedure lists come from ALL_OBJECTS filtered by
 * owner. Procedure parameters are joined from SYSCOLUMNS, and procedure calls are built as quoted
 * schema-qualified JDBC call escapes.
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
import java.util.List;

public class DMSourceJDBCAdapter extends AbstractDBSourceJDBCAdapter{
	
	/**
	 * The charset is fixed to utf-8 here; the advanced charset, timezone and extra settings are
	 * never read.
	 */
	public static final String URL_TEMPLATE = "jdbc:dm://%s:%s/%s?useUnicode=true&characterEncoding=utf-8&zeroDateTimeBehavior=convertToNull";	
	public static final String DRIVER = "dm.jdbc.driver.DmDriver";
	
	private DMSourceJDBCAdapter() {
		
	}
	
	public static AbstractDBSourceJDBCAdapter newInstance() {
		return new DMSourceJDBCAdapter();
	}
	
	@Override
	public String getLeftDelimiter() {
		return "\"";
	}
	
	@Override
	public String getRightDelimiter() {
		return "\"";
	}
	@Override
    public String getSPCmdFormate(DBSource dbSource) {
	    // Leaves two %s slots, for the procedure name and the argument list. Database SALES gives
	    // {call "SALES"."%s"( %s )}, which is later filled as, for example, {call "SALES"."P1"(
	    // ?,? )}.
	    return "{call " + getLeftDelimiter() + dbSource.getDbName() + getRightDelimiter() + "." + getLeftDelimiter() + "%s" + getRightDelimiter() +"( %s )}";
	}
	@Override
	protected void setConnectionAttribute(DBSource dataBase, Connection connection) throws SQLException {
	    connection.setReadOnly(false);
	    // Read-only and auto-commit are both turned off here, so work on this connection stays
	    // uncommitted until the caller commits.
	    connection.setAutoCommit(false);
	    // With an empty database name, user report falls back to schema REPORT, which matches the
	    // upper-cased owner used in getDatabaseNameList.
	    String dbName = StringUtils.isEmpty(dataBase.getDbName())?dataBase.getUserName().toUpperCase():dataBase.getDbName();
	    // double embedded quotes so the schema name stays one identifier
	    String sql = String.format("ALTER SESSION SET CURRENT_SCHEMA = \"%s\"",dbName.replace("\"", "\"\""));
	    PreparedStatement ps = null;
	    try {
	        ps = connection.prepareStatement(sql);
	        ps.execute();
        } finally {
            // Runs even when execute throws, so the statement is closed before the SQLException
            // propagates.
            CloseUtil.close(ps);
        }
	}
	
    @Override
	public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
		FolderNode root = new FolderNode();
		DBSource dataBase = (DBSource) source;
		// Lists only permanent tables owned by the configured database name; views and temporary
		// tables are excluded.
		String sql = "SELECT OBJECT_NAME AS TABLE_NAME  FROM ALL_OBJECTS A WHERE OWNER = ? AND OBJECT_TYPE ='TABLE' AND TEMPORARY != 'Y'";
		
		queryTableLeafNodes(root, dataBase, sql, new Object[]{dataBase.getDbName()});
		return root;
	}
    
    @Override
    public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException {
        DBSource dataBase = (DBSource) source;
        // Schemas are objects of type SCH. Only those owned by the upper-cased login user are
        // listed, and no ignore set is applied.
        String sql = "SELECT DISTINCT OBJECT_NAME TABLE_SCHEMA FROM ALL_OBJECTS WHERE OBJECT_TYPE = 'SCH' AND OWNER = ?";
        return queryDBNames((DBSource)source, sql, new Object[]{dataBase.getUserName().toUpperCase()}, null);
    }

	@Override
	public String getJDBCUrl(DBSource dataBase) {
		return String.format(URL_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName());
			
	}
	
	@Override
	public String getDriverClassName() {
		return DRIVER;
	}
	
	@Override
	public AbstractNode getStoredProcedures(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
		FolderNode root = new FolderNode();
		DBSource dataBase = (DBSource) source;
		// DISTINCT collapses duplicate names, and procedures flagged GENERATED are left out.
		String sql = "SELECT DISTINCT OBJECT_NAME AS NAME FROM ALL_OBJECTS A WHERE OWNER = ? AND OBJECT_TYPE ='PROCEDURE' AND GENERATED != 'Y'";
		queryLeafNodes(root, dataBase, sql, new Object[]{dataBase.getDbName()}, "storedProcedure");
		return root;
	}

	@Override
	public List<StoredProcedureParameter> getStoredProcedureParameters(UserContext userContext, AbstractSource source, String storedProcedureName)
			throws AbstractDBSourceException {
		DBSource dMDbSouce = (DBSource) source;
		// Parameters are SYSCOLUMNS rows whose ID equals the procedure's OBJECT_ID. The bind array
		// supplies the procedure name first and the owner second, matching the order of the
		// placeholders.
		String sql = "SELECT B.NAME AS PARAMETERNAME,B.TYPE$ AS PARAMETERTYPE,B.INFO1 AS PARAMETERISOUTPUT"
		                    + " FROM ALL_OBJECTS A , SYSCOLUMNS B WHERE A.OBJECT_ID = B.ID AND"
		                    + " A.OBJECT_NAME = ? AND A.OBJECT_TYPE ='PROCEDURE' AND A.OWNER = ?";
		
		return queryStoredProcedureParams(sql, dMDbSouce, new Object[]{storedProcedureName,dMDbSouce.getDbName()});
	}
	
	@Override
    public String wrapTableAssociateName(DBSource dbSource, String tableAssociateName) {
        // Emits only the inner quotes, like sales"."orders. The outer delimiters are needed to
        // complete "sales"."orders".
        return dbSource.getDbName() + "\".\"" + tableAssociateName;
    }
	
}
