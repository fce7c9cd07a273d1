/*
 * Describes a page request by page number, page size and starting row offset.
 */
package com.dornemex.abi.datasource.model.page;

public interface Pageable {

    public int getPageNumber();

    public int getPageSize();

    public int getOffset();
}
