/*
 * Supplies query text and parameters, plus a matching count query.
 */
package com.dornemex.abi.query.api.converter;

import java.util.List;

public interface QueryBuilder {
    String toQuery();

    List<Object> getParams();

    String toCountQuery();

    List<Object> getCountParams();
}
