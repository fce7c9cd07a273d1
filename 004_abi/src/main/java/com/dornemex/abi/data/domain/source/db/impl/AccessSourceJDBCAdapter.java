/*
 * Reads Access database files through the UCanAccess JDBC driver. It resolves the source's file to
 * a local path to build the URL and quotes identifiers in square brackets. Results are converted
 * with an Access-specific convertor. Tables are listed from JDBC metadata, skipping Access's
 * built-in MSys tables. Database lists and stored procedures are always rejected with
 * UnsupportedOperationException, and entities are reported as not changeable online. Instances are
 * created through newInstance.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.dataconvert.IResultSetDataConvertor;
import com.dornemex.abi.data.domain.source.db.dataconvert.impl.AccessResultSetDataConvertor;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.exception.db.AbstractDBConnectException;
import com.dornemex.abi.data.exception.db.DBConnectionOpenException;
import com.dornemex.abi.data.exception.db.DBExcuseException;
import com.dornemex.abi.data.exception.db.DBFileNotFoundException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.FolderNode;
import com.dornemex.abi.data.model.vo.LeafNode;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.util.CloseUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * access 数据源操作类
 */
public class AccessSourceJDBCAdapter extends AbstractDBSourceJDBCAdapter {
	
	/**
	 * The %s is replaced by the file's local full path. jackcessOpener names the AccessHandler
	 * class that the driver uses to open the file.
	 */
	public static final String URL_TEMPLATE = "jdbc:ucanaccess://%s;jackcessOpener=com.dornemex.abi.data.domain.source.db.impl.AccessHandler";
	public static final String DRIVER = "net.ucanaccess.jdbc.UcanaccessDriver";
	
	/**
	 * System table names that are left out of getUsableEntities. The match is exact and
	 * case-sensitive.
	 */
	private static Set<String> ignoreTBs = new HashSet<String>();
	static {
		ignoreTBs.add("MSysAccessStorage");
		ignoreTBs.add("MSysACEs");
		ignoreTBs.add("MSysComplexColumns");
		ignoreTBs.add("MSysNameMap");
		ignoreTBs.add("MSysNavPaneGroupCategories");
		ignoreTBs.add("MSysNavPaneGroups");
		ignoreTBs.add("MSysNavPaneGroupToObjects");
		ignoreTBs.add("MSysNavPaneObjectIDs");
		ignoreTBs.add("MSysObjects");
		ignoreTBs.add("MSysQueries");
		ignoreTBs.add("MSysRelationships");
		ignoreTBs.add("MSysResources");
	}

	protected AccessSourceJDBCAdapter() {
	}
	
	/**
	 * The constructor is protected, so code outside the package and subclasses creates adapters
	 * only through this factory.
	 */
	public static AbstractDBSourceJDBCAdapter newInstance(){
		return new AccessSourceJDBCAdapter();
	}
	
	public boolean canEntityChangeOnline() {
		return false;
	}
	
	@Override
	public String getLeftDelimiter(){
		return "[";
	}

	@Override
	public String getRightDelimiter(){
		return "]";
	}
	
	@Override
    protected IResultSetDataConvertor getDataConvertor() {
		return new AccessResultSetDataConvertor();
	}

	@Override
	public AbstractNode getUsableEntities(UserContext userContext,AbstractSource source) throws AbstractDBConnectException, DBExcuseException {
		FolderNode root = new FolderNode();
		DBSource dataBase = (DBSource)source;
		Connection conn = getConnection(dataBase);
	
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			DatabaseMetaData dbmd = conn.getMetaData();
			// A null catalog, null schema and null types, together with the "%" pattern, request
			// every table of every type. Column 3 of the result is TABLE_NAME.
			rs = dbmd.getTables(null, null, "%", null);
			while (rs.next()) {
				String name = rs.getString(3);
				//忽略access自带的表
				if(ignoreTBs.contains(name)){
					continue;
				}
				LeafNode leafNode = new LeafNode();
				leafNode.setName(name);
				leafNode.setDisplayName(name);
				leafNode.setType("table");
				root.addChild(leafNode);
			}

		} catch (SQLException ex) {

			throw new DBExcuseException(ex);
		} finally {
			// The connection is closed here on both success and failure.
			CloseUtil.close(conn, ps, rs);
		}

		return root;
	}

	@Override
	public String getJDBCUrl(DBSource dataBase) throws AbstractDBConnectException {
		// The data source file must be resolvable to a local path before a JDBC URL can be built.
		IFileVisitor qingFile = getFileVisitor(dataBase);
        String fullPath = null;
        try {
            fullPath = qingFile.getLocalFullPath();
        } catch (FileNotFoundException e) {
            throw new DBFileNotFoundException(e);
        } catch (IOException e) {
			throw new DBConnectionOpenException(e,"load Access File failed.");
		}
		return String.format(URL_TEMPLATE, fullPath);
	}
	
	@Override
	public String getDriverClassName(){
		return DRIVER;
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
