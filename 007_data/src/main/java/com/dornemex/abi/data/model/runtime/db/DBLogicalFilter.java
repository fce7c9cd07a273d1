/*
 * Joins two child database filters under a logical operator into one parenthesized SQL condition,
 * and collects their parameter values in the same left-then-right order as the SQL text.
 */
package com.dornemex.abi.data.model.runtime.db;

import com.dornemex.abi.data.model.runtime.LogicalFilter;

import java.util.List;

public class DBLogicalFilter extends LogicalFilter implements IDBRuntimeFilter {

  private IDBRuntimeFilter getLeftSub() {
    return ((IDBRuntimeFilter)super.getLeft());
  }

  private IDBRuntimeFilter getRightSub() {
    return ((IDBRuntimeFilter)super.getRight());
  }

  @Override
  public String toSqlWhere(String leftDelimiter, String rightDelimiter) {
    if (isInvalid()) {
      return "";
    }

    // When one side is invalid, the other side's SQL is returned alone, with no parentheses or
    // operator; with the left invalid, the result is exactly the right child's text.
    if (getLeft().isInvalid()) {
      return getRightSub().toSqlWhere(leftDelimiter, rightDelimiter);
    }
    if (getRight().isInvalid()) {
      return getLeftSub().toSqlWhere(leftDelimiter, rightDelimiter);
    }

    StringBuilder sb = new StringBuilder();
    sb.append('(');
    sb.append(getLeftSub().toSqlWhere(leftDelimiter, rightDelimiter));
    // The operator's enum constant name is written verbatim between single spaces.
    sb.append(' ').append(getOp().name()).append(' ');
    sb.append(getRightSub().toSqlWhere(leftDelimiter, rightDelimiter));
    sb.append(')');

    return sb.toString();
  }

  @Override
  public void collectParamValue(List<Object> paramValues) {
    // Both children are always visited; each child skips itself when invalid, as DBCompareFilter
    // does.
    getLeftSub().collectParamValue(paramValues);
    getRightSub().collectParamValue(paramValues);
  }
}
