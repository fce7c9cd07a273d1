/*
 * Aggregates each result row into a cuboid cell and passes aggregated values to table-level filter
 * gainers. The constructor reads the cuboid's dimension and measure fields once, caching their
 * counts and a map from measure key to position. process builds a composite key from the row's
 * dimension values in field order, fetches that cell's aggregators, and feeds each measure value
 * to the aggregator at the same index. It then gives each gainer the current value of its matching
 * measure. Row values are looked up by field id, or by name when the id is empty.
 */
package com.dornemex.abi.core.engine.query;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.DataSourceTraversal;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.result.ResultProcessor;
import com.dornemex.abi.query.api.result.RowData;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查询结果处理器，每行的数据处理，用于获取结果集时候对每行的数据的处理
 */
public class QueryResultProcess implements ResultProcessor {
  protected final int dimSize;
  protected final int measureSize;
  protected Cuboid cuboid;
  protected List<AnalyticalField> dimensionFields;
  protected List<AnalyticalField> measureFields;
  protected DataSourceTraversal.SubDataSourceCacheInfo _cacheInfo;
  protected List<FilterPreparedValueGainer.AbstractPreparedValueGainer> _dsFilterPreparedValueGainers;
  /**
   * Maps each measure key (id, or name when id is empty) to its index in measureFields, so a
   * gainer's field can find its aggregator slot; with duplicate keys the later index wins.
   */
  private Map<String, Integer> _measureFieldIndexMap;

  public QueryResultProcess(Cuboid cuboid, List<FilterPreparedValueGainer.AbstractPreparedValueGainer> dsFilterPreparedValueGainers,
      DataSourceTraversal.SubDataSourceCacheInfo _cacheInfo) {
    this.cuboid = cuboid;
    dimensionFields = cuboid.getDimensionFields();
    measureFields = cuboid.getMeasureFields();
    this.dimSize = dimensionFields.size();
    this.measureSize = measureFields.size();
    this._dsFilterPreparedValueGainers = dsFilterPreparedValueGainers;
    this._cacheInfo = _cacheInfo;
    this._measureFieldIndexMap = new HashMap<>(measureSize);
    for (int i = 0; i < this.measureSize; i++) {
      AnalyticalField mField = this.measureFields.get(i);
      String mId = (StringUtils.isEmpty(mField.getId()) ? mField.getName() : mField.getId());
      this._measureFieldIndexMap.put(mId, i);
    }
  }
  
  /**
   * Ignores the query and returns the constructor's cuboid; subclasses override this to aggregate
   * into a different cuboid.
   */
  public Cuboid getCuboid(QueryPlan query) {
    return this.cuboid;
  }

  
  public boolean process(RowData row, QueryPlan query) {
    CompositeKey dimKey = new CompositeKey();
    for (int i = 0; i < dimSize; i++) {
      AnalyticalField field = dimensionFields.get(i);
      String id = StringUtils.isEmpty(field.getId()) ? field.getName() : field.getId();
      dimKey.addMember(row.getData(id));
    }
    // Aggregators are read by measure index, so the array must line up with measureFields order
    // and hold at least measureSize entries.
    Aggregator[] cellAggregators = getCuboid(query).getCellAggregators(dimKey);
    for (int i = 0; i < measureSize; i++) {
      final AnalyticalField field = measureFields.get(i);
      final String id = StringUtils.isEmpty(field.getId()) ? field.getName() : field.getId();
      Object data = row.getData(id);
      cellAggregators[i].putExecResult(data, field.getMetaField().getDataType());
    }
    //如果有表内过滤条件，则需要计算结果，并设置给过滤条件
    if (this._dsFilterPreparedValueGainers != null) {
      for (FilterPreparedValueGainer.AbstractPreparedValueGainer gainer : this._dsFilterPreparedValueGainers) {
        AnalyticalField field = gainer.getField();
        final String gainerFieldId = StringUtils.isEmpty(field.getId()) ? field.getName() : field.getId();
        Integer index = this._measureFieldIndexMap.get(gainerFieldId);
        // A gainer whose field is not one of the measures receives null rather than causing an
        // error.
        Object value = index != null ? cellAggregators[index].getValue() : null;
        gainer.gain(value);
      }
    }
    // Always returns true for every row.
    return true;
  }

}
