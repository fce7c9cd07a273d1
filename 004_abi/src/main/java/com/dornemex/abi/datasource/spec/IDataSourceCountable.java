/*
 * Reports a data source's row count as a long.
 */
package com.dornemex.abi.datasource.spec;

public interface IDataSourceCountable {

    public long getRowCount();

}
