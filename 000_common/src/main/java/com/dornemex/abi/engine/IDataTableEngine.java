/*
 * Declares what a data table engine offers: look up the physical tables of a resource by table id,
 * open connections to them, run SQL whose ResultSet a handler turns into the result, and import,
 * create or drop tables. Engines are built by IDataTableEngineFactory over a repository executor.
 * The overloads that take a UserContext narrow the tables, connection or query to what that user
 * may see. The overloads without one do not narrow anything.
 */
package com.dornemex.abi.engine;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Function;

/**
 * The data tables of the resources (a table id names a resource's tables): their physical tables,
 * connections, queries, import, creation and removal. A user context narrows a query to the rows
 * that the user may see.
 */
public interface IDataTableEngine {

    /**
     * The kind of the engine's database.
     */
    String getName();

    /**
     * All physical tables recorded under the table id, with no narrowing by user.
     */
    List<TableInfo> getTableInfos(String tableId) throws AbstractDataSourceException;

    /**
     * The same lookup as above, limited to the tables the user in the context may see.
     */
    List<TableInfo> getTableInfos(String tableId, UserContext userContext) throws AbstractDataSourceException;

    boolean existsTableInfo(String tableId) throws AbstractDataSourceException;

    Connection getConnection(String tableId) throws AbstractDataSourceException;

    Connection getConnection(TableInfo tableInfo) throws AbstractDataSourceException;

    Connection getConnection(TableInfo tableInfo, UserContext userContext) throws AbstractDataSourceException;

    <T> T executeQuery(List<TableInfo> tableInfos, String sql, Function<ResultSet, T> handler)
            throws AbstractDataSourceException;

    /**
     * Runs the query over the tables of the resources of the business tag (subject).
     */
    <T> T executeQueryByBizTag(String bizTag, String sql, Function<ResultSet, T> handler, UserContext userContext)
            throws AbstractDataSourceException, SQLException;

    /**
     * Imports a data file as the table of an entity (sub table) of the resource.
     */
    TableInfo importTable(String tableId, Path file, String bizTag, String subTableName)
            throws AbstractDataSourceException;

    /**
     * Builds a table for the resource from the query's result under the business tag; the returned
     * TableInfo names the new table.
     */
    TableInfo createTable(String tableId, String bizTag, String sql) throws AbstractDataSourceException;

    /**
     * Drops all tables of the resource.
     */
    void dropTable(String tableId) throws AbstractDataSourceException;

    /**
     * Drops only this one physical table, unlike the table-id overload, which drops every table of
     * the resource.
     */
    void dropTable(TableInfo tableInfo) throws AbstractDataSourceException;
}
