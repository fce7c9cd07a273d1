/*
 * Plain bean returned by IDirectDataSourceProvider.getDirectDataSourceInfo; dbType stays null
 * until it is set.
 */
package com.dornemex.abi.datasource.spec.direct;

/**
 * The database behind a direct data source.
 */
public class DirectDataSourceInfo {

    private String dbType;

    /** the kind of database (a DBSource.DBType name or the engine's name) */
    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }
}
