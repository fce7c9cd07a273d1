/*
 * Adds reading to the structure view of IMetaVisitor. iterator hands out a row reader that the
 * caller inits, reads and closes. The scope methods return a two-element array, low bound first,
 * and ListSingleDataSourceVisitor treats a null array as a source without a scope.
 */
package com.dornemex.abi.datasource.spec;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * A data source being analysed: its structure, its rows, and the scopes and distinct values of
 * its fields.
 */
public interface IDataSourceVisitor extends IMetaVisitor {

    IDataIterator iterator() throws AbstractDataSourceException;

    /**
     * The smallest and largest date of the field.
     */
    Calendar[] getDateScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException;

    /**
     * The smallest and largest number of the field.
     */
    BigDecimal[] getNumberScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException;

    /**
     * Sends the distinct values of the listed fields, restricted by the filters, into the
     * collector, which can end the scan through isBreak.
     */
    void collectDistinctValue(IDistinctValueCollecter valueCollecter, List<DSFieldKey> fields,
            Set<IPushdownFilter> filters) throws AbstractDataSourceException, InterruptedException;
}
