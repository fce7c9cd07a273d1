/*
 * Read-only view of a query column: its identity, formula, sort, type and properties.
 */
package com.dornemex.abi.query.api.common.query;

public interface QueryField {

    String getId();

    String getName();

    String getFormula();

    SortOrderType getSortOrder();

    int getDataType();

    String getProperty(String key);
}
