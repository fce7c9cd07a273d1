/*
 * Connects to SQLite, where a source is a local database file rather than a server. getJDBCUrl
 * asks the source's file visitor for the file's local full path and puts it into the jdbc:sqlite
 * URL. Connections are made writable. Entity browsing reads table and view names from
 * sqlite_master into a flat folder node. Listing databases and stored procedures is unsupported
 * and throws UnsupportedOperationException, and identifiers are never quoted because both
 * delimiters are empty.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.exception.db.AbstractDBConnectException;
import com.dornemex.abi.data.exception.db.DBConnectionOpenException;
import com.dornemex.abi.data.exception.db.DBFileNotFoundException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.FolderNode;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * sqlite类型数据源的连接策略类
 */

public class SqliteSourceJDBCAdapter extends AbstractDBSourceJDBCAdapter {

    /**
     * The only %s receives the local file path, e.g. /data/a.db gives jdbc:sqlite:/data/a.db.
     */
    public static final String URL_TEMPLATE = "jdbc:sqlite:%s";
    public static final String DRIVER = "org.sqlite.JDBC";

    /**
     * Protected rather than private, so subclasses can extend this adapter; other callers get
     * instances through newInstance.
     */
    protected SqliteSourceJDBCAdapter() {

    }

    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new SqliteSourceJDBCAdapter();
    }

    /**
     * Always false: entities of this source are reported as not changeable online.
     */
    public boolean canEntityChangeOnline() {
        return false;
    }

    @Override
    public String getLeftDelimiter() {
        // Empty delimiters mean generated SQL uses table and column names bare, without quoting.
        return "";
    }

    @Override
    public String getRightDelimiter() {
        return "";
    }

    @Override
    protected void setConnectionAttribute(DBSource dataBase, Connection connection) throws SQLException {
        // The connection is explicitly made writable, unlike the read-only Sybase adapters.
        connection.setReadOnly(false);
    }


    @Override
    public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
        FolderNode root = new FolderNode();
        DBSource dataBase = (DBSource) source;
        // The type filter keeps tables and views and drops the index and trigger rows that
        // sqlite_master also holds.
        String sql = "SELECT name FROM sqlite_master WHERE type='table' or type ='view';";
        // Fills root in place, so the same node is returned below.
        queryTableLeafNodes(root, dataBase, sql, null);
        return root;
    }

    @Override
    public String getJDBCUrl(DBSource dataBase) throws AbstractDBConnectException {
        IFileVisitor qingFile = getFileVisitor(dataBase);
        String fullPath = null;
        try {
            // The driver opens this path directly, so the file must be reachable on the local file
            // system.
            fullPath = qingFile.getLocalFullPath();
        } catch (FileNotFoundException e) {
            // A missing file becomes DBFileNotFoundException so callers can tell it apart from
            // other I/O failures, which become DBConnectionOpenException.
            throw new DBFileNotFoundException(e);
        } catch (IOException e) {
            throw new DBConnectionOpenException(e, "load Access File failed.");
        }
        return String.format(URL_TEMPLATE, fullPath);
    }

    @Override
    public String getDriverClassName() {
        return DRIVER;
    }

    @Override
    public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException {
        throw new UnsupportedOperationException("getDatabaseList not support.");
    }

    @Override
    public List<StoredProcedureParameter> getStoredProcedureParameters(UserContext userContext, AbstractSource source, String storedProcedureName) throws AbstractDBSourceException {
        throw new UnsupportedOperationException("This type of db does not support stored procedure");
    }

    @Override
    public AbstractNode getStoredProcedures(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
        throw new UnsupportedOperationException("This type of db does not support stored procedure");
    }

    @Override
    public String getSelectVersionSql() {
        return "SELECT SQLITE_VERSION() AS VERSION";
    }
}
