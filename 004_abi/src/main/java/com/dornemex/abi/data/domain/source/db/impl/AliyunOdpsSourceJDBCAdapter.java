/*
 * Connects to Alibaba Cloud ODPS (MaxCompute) through its JDBC driver and SDK. The user name and
 * password are checked before the base parameter checks run. The URL is built from the address and
 * project, and each new connection is verified with a GET on the project resource through the SDK
 * REST client. Tables are listed and described through the SDK rather than SQL. A runtime table is
 * built by finding the SDK table by name, ignoring case, reloading its schema and parsing the
 * field types with TableFieldHelper. Query timeout and total-count calculation are skipped, and
 * database lists and stored procedures always throw UnsupportedOperationException.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Table;
import com.aliyun.odps.Tables;
import com.aliyun.odps.commons.transport.Response;
import com.aliyun.odps.jdbc.OdpsConnection;
import com.aliyun.odps.rest.ResourceBuilder;
import com.aliyun.odps.rest.RestClient;
import com.aliyun.odps.utils.StringUtils;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.JDBCModel;
import com.dornemex.abi.data.domain.source.db.TableFieldHelper;
import com.dornemex.abi.data.domain.source.db.dataconvert.IResultSetDataConvertor;
import com.dornemex.abi.data.domain.source.db.dataconvert.impl.OdpsResultSetDataConvertor;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.exception.db.AbstractDBConnectException;
import com.dornemex.abi.data.exception.db.DBConnectionOpenException;
import com.dornemex.abi.data.exception.db.DBExcuseException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.FolderNode;
import com.dornemex.abi.data.model.vo.LeafNode;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 阿里云odps
 */

public class AliyunOdpsSourceJDBCAdapter extends AbstractDBSourceJDBCAdapter {
	
	public static final String DRIVER = "com.aliyun.odps.jdbc.OdpsDriver";
	
	/**
	 * With address ADDR and project proj, the URL is jdbc:odps:ADDR?project=proj, where the
	 * database name serves as the project name.
	 */
	public static final String URL="jdbc:odps:%s?project=%s";
    
	/**
	 * The constructor is private, so instances come only from newInstance.
	 */
	private AliyunOdpsSourceJDBCAdapter(){}

    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new AliyunOdpsSourceJDBCAdapter();
    }

	@Override
	protected JDBCModel checkerDataBaseParams(DBSource dataBase) throws AbstractDBConnectException {
		// A null or empty user name or password fails here with DBConnectionOpenException before
		// any base checks or connection work.
		if (StringUtils.isNullOrEmpty(dataBase.getUserName()) || StringUtils.isNullOrEmpty(dataBase.getPassword())) {
			throw new DBConnectionOpenException("connection fail,reason:empty user name or password");
		}
		return super.checkerDataBaseParams(dataBase);
	}

	@Override
	protected String getJDBCUrl(DBSource dataBase) {
		return String.format(URL, dataBase.getDbAddress(),dataBase.getDbName());
	}
	
	@Override
	protected void setConnectionAttribute(DBSource dataBase, Connection connection) throws SQLException {
		// The unwrap throws SQLException if the connection is not an ODPS connection.
		OdpsConnection odpsConn = connection.unwrap(OdpsConnection.class);
        RestClient rc = odpsConn.getOdps().getRestClient();
        String resouce = ResourceBuilder.buildProjectResource(dataBase.getDbName());
        // The status stays -1 unless a response is read. Every failure before that point is thrown
        // in the catch block below.
        int status = -1;
        String responseMsg = "";
        com.aliyun.odps.commons.transport.Connection transConn = null;
        try {
        	transConn = rc.connect(resouce, "GET", null, new HashMap<>());
        	Response response = transConn.getResponse();
        	status = response.getStatus();
        	responseMsg = response.getMessage();
        } catch (Exception e) {
        	// Any SDK or transport failure is rethrown as SQLException, with the original
        	// exception kept as the cause.
        	throw new SQLException("connect failed，reason:"+e.getMessage(),e);
		} finally {
			// Disconnect errors are only logged, so they cannot replace an exception already
			// thrown above.
			try {
				if(transConn!=null){
					transConn.disconnect();
				}
			} catch (IOException e) {
				LogUtil.error("",e);
			}
		}
        
        
        // Only HTTP 200 is accepted. A 403, for example, fails with the server's message as the
        // reason.
        if (status != 200) {
            throw new SQLException("connect failed，reason: " + responseMsg);
        }
	}

	@Override
    protected String getDriverClassName() {
        return DRIVER;
    }

	
	@Override
	public AbstractNode getUsableEntities(UserContext userContext,AbstractSource source) throws AbstractDBConnectException, DBExcuseException {
		DBSource dataBase = (DBSource)source;
		Connection conn = getConnection(dataBase);
		OdpsConnection odpsConnection = null;
		try {
			odpsConnection = conn.unwrap(OdpsConnection.class);
		} catch (SQLException e) {
			// An unwrap failure is reported as DBConnectionOpenException.
			throw new DBConnectionOpenException(e);
		} finally{
			CloseUtil.close(conn);
		}

		return getTableNodeInfos(odpsConnection);
	}
	
	@Override
	protected IResultSetDataConvertor getDataConvertor() {
		return new OdpsResultSetDataConvertor();
	}

	
	private AbstractNode getTableNodeInfos(OdpsConnection conn) {
		FolderNode root = new FolderNode();
		// Walks every table the SDK returns for the connection's project, in iterator order,
		// without filtering. Each table becomes a "table" leaf whose name and display name are
		// both the table name.
		Tables tables = conn.getOdps().tables();
		Iterator<Table> iterator = tables.iterator();
		while(iterator.hasNext()){
			Table table = iterator.next();
			root.addChild(createTableLeafNode(table));
		}
		return root;
	}

	private LeafNode createTableLeafNode(Table table) {
		LeafNode leafNode = new LeafNode();
		leafNode.setName(table.getName());
		leafNode.setDisplayName(table.getName());
		leafNode.setType("table");
		return leafNode;
	}
	
	@Override
	public void setQueryTimeout(UserContext userContext, PreparedStatement ps) throws SQLException {
		//不需要设置，ODPS不支持
	}

	@Override
    protected com.dornemex.abi.data.model.runtime.Table getTable(Connection conn, DBSource dbSource, String tableAssociateName, TableFieldHelper tableFieldHelper) throws SQLException {
        // Fails with SQLException when no table matches the name or its schema cannot be loaded.
        com.aliyun.odps.Table table = getOdpsTable(tableAssociateName, conn.unwrap(OdpsConnection.class));
        com.dornemex.abi.data.model.runtime.Table qingTable = new com.dornemex.abi.data.model.runtime.Table<>();
        qingTable.setName(table.getName());
        qingTable.setSource(dbSource.getName());
        // The columns come from the reloaded SDK schema, not from JDBC metadata.
        tableFieldHelper.parseAliyunFieldTypes(table.getSchema(), qingTable);
        return qingTable;
    }

	private com.aliyun.odps.Table getOdpsTable(String tableAssociateName, OdpsConnection conn) throws SQLException {
		com.aliyun.odps.Table table = selectTableByName(tableAssociateName, conn);
		// Thrown when no table in the project matches the requested name.
		if (null == table) {
		    throw new SQLException("table not found in aliyun odps db");
		}
		// The reload is needed so that getSchema() returns the table's columns before they are
		// parsed.
		reloadTableSchema(table);
		return table;
	}

	private com.aliyun.odps.Table selectTableByName(String tableAssociateName, OdpsConnection conn) {
		Tables tables = conn.getOdps().tables();
		Iterator<com.aliyun.odps.Table> iterator = tables.iterator();
		Table table = null;
		while(iterator.hasNext()){
		    table = iterator.next();
            // A linear scan with a case-insensitive comparison where the first match wins. For
            // example, "SALES" finds a table named sales.
            if ((table.getName().equalsIgnoreCase(tableAssociateName))) {
		        return table;
		    }
		}
		// Reached only when no table name matches. The caller turns this null into an exception.
		return null;
	}

	private void reloadTableSchema(com.aliyun.odps.Table table) throws SQLException {
		try {
			table.reload();
			// A schema that is still null after reload is treated as a failure, not as a table
			// with no columns.
			if(table.getSchema()==null){
				throw new SQLException("load table schema error,tableName:"+table.getName());
			}
		} catch (OdpsException e) {
			// OdpsException is wrapped so that callers only need to handle SQLException, with the
			// SDK's message appended to the text.
			throw new SQLException("reload odps schema error,tableName:"+table.getName()+".reason:"+e.getLocalizedMessage(),e);
		}
	}
	
	@Override
	protected boolean needCalculateTotalCount(){
		return false;
	}

	@Override
	public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException{
		throw new UnsupportedOperationException("getDatabaseList not support.");
	}
	@Override
	public List<StoredProcedureParameter> getStoredProcedureParameters(UserContext userContext,AbstractSource source,String storedProcedureName)
			throws AbstractDBSourceException {
		throw new UnsupportedOperationException("This type of db does not support stored procedure");
	}

	@Override
	public AbstractNode getStoredProcedures(UserContext userContext,AbstractSource source) throws AbstractDBSourceException {
		throw new UnsupportedOperationException("This type of db does not support stored procedure");
	}
	
}
