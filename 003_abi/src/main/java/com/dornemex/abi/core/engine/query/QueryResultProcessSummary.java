/*
 * Aggregates rows into a summary cuboid, where dimensions not flagged in dimTag are collapsed to a
 * fixed "All" member. Field lists and sizes come from the parent cuboid, while cells are written
 * into the target cuboid. No filter gainers are involved.
 */
package com.dornemex.abi.core.engine.query;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.result.RowData;
import com.dornemex.abi.util.StringUtils;

/**
 * 汇总用的查询结果处理器，每行的数据处理，用于获取结果集时候对每行的数据的处理
 */
public class QueryResultProcessSummary extends QueryResultProcess{
  private final boolean[] dimTag;
  
  public QueryResultProcessSummary(Cuboid parentCuboid, Cuboid cuboid, boolean[] dimTag) {
    // Passing parentCuboid sets dimensionFields, measureFields and their sizes from the parent.
    // The null gainer list and null cache info mean no filter values are produced. The next line
    // then replaces cuboid with the summary target.
    super(parentCuboid, null, null);
    this.cuboid = cuboid;
    this.dimTag = dimTag;
  }
  
  @Override
  public Cuboid getCuboid(QueryPlan query) {
    return this.cuboid;
  }
  
  @Override
  public boolean process(RowData row, QueryPlan query) {
    CompositeKey dimKey = new CompositeKey();
    for (int i = 0; i < dimSize; i++) {
      // An index past the end of dimTag counts as unflagged. For example, with dimensions [region,
      // year] and dimTag {true}, the key becomes (regionValue, "com.dornemex.abi.All").
      if(i < dimTag.length && dimTag[i]){
        AnalyticalField field = dimensionFields.get(i);
        String id = StringUtils.isEmpty(field.getId()) ? field.getName() : field.getId();
        dimKey.addMember(row.getData(id));
      }else{
        dimKey.addMember("com.dornemex.abi.All");
      }
    }
    Aggregator[] cellAggregators = getCuboid(query).getCellAggregators(dimKey);
    for (int i = 0; i < measureSize; i++) {
      AnalyticalField field = measureFields.get(i);
      final String id = StringUtils.isEmpty(field.getId()) ? field.getName() : field.getId();
      Object data = row.getData(id);
      cellAggregators[i].putExecResult(data, field.getMetaField().getDataType());
    }
    return true;
  }
  
}
