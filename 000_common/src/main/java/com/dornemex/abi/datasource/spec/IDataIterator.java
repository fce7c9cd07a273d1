/*
 * Contract for the row reader that IDataSourceVisitor.iterator returns. Every reading step may
 * throw InterruptedException, so a long read can be stopped between rows.
 */
package com.dornemex.abi.datasource.spec;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;

import java.io.Closeable;
import java.util.Map;
import java.util.Set;

/**
 * Reads the rows of a data source: init with the fields wanted and the filters to push down (and
 * the session key under which the rows are cached, or null), then hasNextRow/nextRow, then close.
 * A row maps field full names to values.
 */
public interface IDataIterator extends Closeable {

    /**
     * The fields and filters come as sets. ListDataIterator copies them for each sub iterator
     * before it calls this method.
     */
    void init(Set<DSFieldKey> fields, Set<IPushdownFilter> filters, String cacheSessionKey)
            throws AbstractDataSourceException, InterruptedException;

    boolean hasNextRow() throws AbstractDataSourceException, InterruptedException;

    Map<String, Object> nextRow() throws AbstractDataSourceException, InterruptedException;

    /**
     * Whether every field of the source is read, whatever init asked for.
     */
    void setAllFieldsNeeded(boolean isAllFieldsNeeded);

    /**
     * Redeclared without Closeable's IOException, so callers can close the iterator in a finally
     * block without checked-exception handling.
     */
    @Override
    void close();
}
