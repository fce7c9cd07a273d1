/*
 * Contract for runtime filters that can render themselves as a SQL WHERE fragment using field-name
 * delimiters and append their bound values to a shared list.
 */
package com.dornemex.abi.data.model.runtime.db;

import com.dornemex.abi.data.model.runtime.IRuntimeFilter;

import java.util.List;

public interface IDBRuntimeFilter extends IRuntimeFilter {

  String toSqlWhere(String leftDelimiter, String rightDelimiter);

  void collectParamValue(List<Object> paramValues);
}
