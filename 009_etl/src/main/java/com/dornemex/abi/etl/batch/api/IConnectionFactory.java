package com.dornemex.abi.etl.batch.api;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Connection factory interface for operators
 *
 * This interface abstracts database connection creation, allowing operators
 * to obtain database connections without directly depending on engine-specific
 * connection management.
 */
public interface IConnectionFactory {

    /**
     * Get a database connection
     *
     * @return A database connection
     * @throws SQLException If connection creation fails
     */
    Connection getConnection() throws SQLException;

    /**
     * Get the database type for SQL syntax selection
     *
     * @return Database type
     */
    String getDatabaseType();

    /**
     * Close a connection
     *
     * @param connection The connection to close
     * @throws SQLException If close fails
     */
    void closeConnection(Connection connection) throws SQLException;

    /**
     * Configure the factory with connection properties
     *
     * @param properties Configuration properties
     */
    default void configure(Map<String, Object> properties) {
        // Default implementation does nothing
    }
}
