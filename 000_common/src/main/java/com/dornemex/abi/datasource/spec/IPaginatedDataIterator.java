/*
 * Adds paging to IDataIterator: offset and limit pick the page, and calculateTotal asks for a
 * count of all rows.
 */
package com.dornemex.abi.datasource.spec;

/**
 * An iterator that reads one page of the rows, and can count all rows.
 */
public interface IPaginatedDataIterator extends IDataIterator {

    void setPagination(long offset, long limit);

    void setCalculateTotal(boolean calculateTotal);
}
