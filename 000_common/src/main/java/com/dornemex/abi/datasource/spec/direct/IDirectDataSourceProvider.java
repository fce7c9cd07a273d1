/*
 * Contract for running queries directly against a source's database. A query needs the database
 * kind to choose its dialect, a connection to run on, and the table name map to turn entity names
 * into real tables.
 */
package com.dornemex.abi.datasource.spec.direct;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * What a query sent straight to the database of a data source needs: the database's kind, a
 * connection, and the real table of each entity.
 */
public interface IDirectDataSourceProvider {

    DirectDataSourceInfo getDirectDataSourceInfo();

    /**
     * The timeout, read in timeUnit, bounds how long getting a connection may take; a failure
     * comes as AbstractDataSourceException.
     */
    Connection getConnection(long timeout, TimeUnit timeUnit) throws AbstractDataSourceException;

    /**
     * Entity name to the name of its table in the database.
     */
    Map<String, String> getRealTableNameMap() throws AbstractDataSourceException;
}
