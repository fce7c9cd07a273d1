/*
 * Low-level store under the data table engine. Every new table comes back as a TableInfo, and
 * dropTable and getConnection are later handed such a TableInfo to find the table and its database
 * file.
 */
package com.dornemex.abi.engine;

import com.dornemex.abi.engine.exception.DirectEngineException;

import java.nio.file.Path;
import java.sql.Connection;

/**
 * The embedded analytic database that holds the data tables: imports data files as tables,
 * creates tables from SQL, drops them and opens connections to them.
 */
public interface IDirectEngine {

    /**
     * name and version identify the embedded database behind this engine.
     */
    String name();

    String version();

    /**
     * Imports a data (parquet) file as a new table of the business tag.
     */
    TableInfo importTable(Path importFile, String bizTag) throws DirectEngineException;

    /**
     * Creates a new table of the business tag from the query.
     */
    TableInfo createTable(String bizTag, String sql) throws DirectEngineException;

    void dropTable(TableInfo tableInfo) throws DirectEngineException;

    Connection getConnection(TableInfo tableInfo) throws DirectEngineException;
}
