/*
 * Runner for the data-detail (row listing) view of a model. Each traversal it creates gets cache
 * info with a fresh random key. The key and the row count are read back through getters once the
 * traversal has been created. The engine gets an intercepter that tells it whether to aggregate,
 * which page to return and whether to count totals. When the rows are not taken whole from the
 * cache, a row-number measure is added to the measures.
 */
package com.dornemex.abi.core.engine.runner.longer;

import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.DataSourceTraversal;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.DataDetailPagination;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class EngineRunnerForDataDetail extends AbstractEngineRunner {

    /**
     * True means rows come whole from the cache; then no row-number measure is added and the
     * intercepter reports no aggregation.
     */
    protected boolean _isWholeCachedRows;

    /**
     * Null until createDataSourceTraversal runs, so the getters below fail if called before run.
     */
    protected DataSourceTraversal.SubDataSourceCacheInfo _cacheInfo;

    protected boolean calculateTotal = false;

    protected DataDetailPagination dataDetailPagination;

    protected DataSourceTraversal.IDataCounter detailDataConsumer;

    public EngineRunnerForDataDetail(IDataSourceVisitor dataSourceVisitor,
                                     AnalyticalModel model, boolean isWholeCachedRows) {
        super(dataSourceVisitor);
        setModel(model);
        // Clears the eliminations on the visitor's metadata; the visitor passed in must therefore
        // not be null.
        dataSourceVisitor.getMeta().setEliminations(Collections.emptyList());
        _isWholeCachedRows = isWholeCachedRows;
    }

    /**
     * @description: 设置是否计算总数
     */
    public void setCalculateTotal(boolean isCalcTotalCount) {
        calculateTotal = isCalcTotalCount;
    }

    /**
     * @description: 设置明细表页码信息
     */
    public void setDataDetailPagination(DataDetailPagination dataDetailPagination) {
        this.dataDetailPagination = dataDetailPagination;
    }

    /**
     * @description: 设置明细表数据消费者
     */
    public void setDetailDataConsumer(DataSourceTraversal.IDataCounter detailDataConsumer) {
        this.detailDataConsumer = detailDataConsumer;
    }

    @Override
    protected DataSourceTraversal createDataSourceTraversal() {
        _cacheInfo = new DataSourceTraversal.SubDataSourceCacheInfo();
        // A fresh random key for each traversal, so each run gets its own cache key.
        _cacheInfo.setSubDataSourceCacheKey(UUID.randomUUID().toString());
        DataSourceTraversal dataSourceTraversal = super.createDataSourceTraversal();
        dataSourceTraversal.setSubDataSourceCacheInfo(_cacheInfo);
        return dataSourceTraversal;
    }

    public String getSubDataSourceCacheKey() {
        return _cacheInfo.getSubDataSourceCacheKey();
    }

    /**
     * Reads the row count held in the cache info, so it is meaningful only after the engine has
     * worked.
     */
    public long getDataRowTotal() {
        return _cacheInfo.getRowCount();
    }

    @Override
    protected void initFilter(List<AnalyticalField> dimensionFields, List<AnalyticalField> measureFields) {
        // Runs only when aggregation is needed. This is the same condition the intercepter's
        // isAggregateNeeded reports.
        if (!_isWholeCachedRows) {
            AnalyticalField field = AbstractEngine.createRowNumberMeasure(getModel());
            measureFields.add(field);
        }
    }

    @Override
    protected void initFilterPreparedValueGainer(AbstractEngine engine) {

    }

    @Override
    protected void initEngine(AbstractEngine engine) {
        // The intercepter reads the runner's fields each time it is called rather than copying
        // them. Values set through the setters before run are therefore the ones the engine sees.
        engine.setDataDetailIntercepter(new AbstractEngine.IDataDetailIntercepter() {
            @Override
            public boolean isAggregateNeeded() {
                return !_isWholeCachedRows;
            }

            @Override
            public DataDetailPagination getDataDetailPagination() {
                return dataDetailPagination;
            }

            @Override
            public boolean isCalcTotalCount() {
                return calculateTotal;
            }
        });
        // The base setup (i18n context, model, structure) runs after the intercepter is installed.
        super.initEngine(engine);
    }
}
