/*
 * Renders one comparison filter for a database source as a SQL WHERE fragment and adds its values
 * to a shared parameter list. Both methods skip an invalid filter, which gives an empty condition
 * and no values.
 */
package com.dornemex.abi.data.model.runtime.db;

import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.runtime.CompareFilter;

import java.util.List;

public class DBCompareFilter extends CompareFilter implements IDBRuntimeFilter {

  @Override
  public String toSqlWhere(String leftDelimiter, String rightDelimiter) {

    if (this.isInvalid()) {
      return "";
    } else {
      return getComparatorRuntimeApiSupplier().getSqlCondition().build(this.getFieldFullName(leftDelimiter, rightDelimiter));
    }
  }

  @Override
  public String getTableName() {
    String tableAssociateName = _runtimeEntity.getAssociateName();
    DBSource dataBase = (DBSource)_runtimeEntity.getSource();
    DBSource.UserSQL userSQL = dataBase.getUserSql(tableAssociateName);
    // When the entity's source has user SQL under this associate name, the filter refers to the
    // alias T instead of the table name.
    if (userSQL != null) {
      return "T";
    }
    return tableAssociateName;
  }

  @Override
  public void collectParamValue(List<Object> paramValues) {
    if (this.isInvalid()) {
      return;
    } else {
      getComparatorRuntimeApiSupplier().collectDbFilterValue(paramValues);
    }
  }

}
