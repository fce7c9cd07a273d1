/*
 * Lists the kinds of vertex a batch graph can contain.
 */
package com.dornemex.abi.etl.batch.runtime;

public enum VertexType {
    SOURCE,
    TRANSFORM,
    OUTPUT,
    FILTER,
    CALCULATED_FIELD,
    LOOKUP,
    SORT,
    UNION,
    AGGREGATE_LOOKUP,
    JOIN,
    PAGINATION
}
