/*
 * Supplies the Oracle-specific pieces for the shared JDBC adapter base: double-quote identifier
 * delimiters, a schema pattern taken from the login user, and dictionary queries over USER_TABLES,
 * USER_VIEWS, USER_SOURCE and USER_ARGUMENTS. These USER_* views only show objects owned by the
 * session user, so none of the queries binds a schema. Tables and views go into one folder node,
 * and the version comes from V$VERSION. Database listing always fails with
 * UnsupportedOperationException.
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

import java.util.List;

public abstract class AbstractOracleSourceJDBCAdapter extends AbstractDBSourceJDBCAdapter {

	@Override
	public String getLeftDelimiter(){
		return "\"";
	}

	@Override
	public String getRightDelimiter(){
		return "\"";
	}

	@Override
    public String getSchemaPattern(DBSource dataBase) {
        // User "scott" gives the pattern "SCOTT". Uppercasing matches how Oracle stores unquoted
        // names.
        return dataBase.getUserName().toUpperCase();
    }
	
	@Override
	public AbstractNode getUsableEntities(UserContext userContext,AbstractSource source) throws AbstractDBSourceException {
		FolderNode root = new FolderNode();
		DBSource dataBase = (DBSource)source;
		String tableSql = "SELECT TABLE_NAME FROM USER_TABLES " 
				+ " ORDER BY TABLE_NAME";
		String viewSql = "SELECT VIEW_NAME FROM USER_VIEWS "
				+ " ORDER BY VIEW_NAME";
	    // Both queries fill the same root, so the tree lists every table, in name order, before
	    // any view.
	    queryTableLeafNodes(root,dataBase,tableSql, null);
	    queryTableLeafNodes(root,dataBase,viewSql, null);
	    return root;
	}
	
	@Override
	public AbstractNode getStoredProcedures(UserContext userContext,AbstractSource source) throws AbstractDBSourceException {
		FolderNode root = new FolderNode();
		DBSource dataBase = (DBSource)source;
		//查询存储过程
		String sql = "SELECT DISTINCT NAME FROM USER_SOURCE" 
			+ " WHERE TYPE = 'PROCEDURE'"
			+ " ORDER BY NAME";
		// USER_SOURCE holds one row per line of source text, so DISTINCT reduces each procedure to
		// a single name before it becomes a "storedProcedure" leaf.
		queryLeafNodes(root, dataBase, sql, null, "storedProcedure");
		return root;
	}

	@Override
	public List<StoredProcedureParameter> getStoredProcedureParameters(UserContext userContext,AbstractSource source,String storedProcedureName)
			throws AbstractDBSourceException {
		//查询存储过程参数
		String sql = "SELECT PARAMETER.ARGUMENT_NAME AS PARAMETERNAME,PARAMETER.DATA_TYPE AS PARAMETERTYPE,PARAMETER.IN_OUT AS PARAMETERISOUTPUT"
				+ " FROM USER_ARGUMENTS PARAMETER"
				+ " WHERE PARAMETER.OBJECT_NAME = ?"
				+ " ORDER BY PARAMETER.POSITION";
		DBSource dataBase = (DBSource)source;
		// The name is bound to OBJECT_NAME exactly as passed, with no upper-casing. Rows are
		// sorted by POSITION, so the parameters come back in their declared order.
		return queryStoredProcedureParams(sql, dataBase,new Object[]{storedProcedureName});
	}
	
	@Override
	public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException{
		// This always throws an unchecked exception, so the declared AbstractDBSourceException is
		// never the way this call fails.
		throw new UnsupportedOperationException("getDatabaseList not support.");
	}
	
	@Override
	public String getSelectVersionSql(){
		return "SELECT BANNER AS VERSION FROM V$VERSION";
	}
}
