/*
 * Sort direction of a query field; NONE is the default in AbstractQueryField.
 */
package com.dornemex.abi.query.api.common.query;

public enum SortOrderType {
    NONE, ASC, DESC
}
