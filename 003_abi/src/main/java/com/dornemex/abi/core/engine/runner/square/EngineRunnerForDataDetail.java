/*
 * Runs a detail query. It clears the meta eliminations so that no field is excluded. Each
 * traversal gets a fresh random sub-data-source cache key, and that key and the cached row count
 * can be read afterwards. Unless whole cached rows are requested, it adds a row-number measure and
 * keeps aggregation on. Pagination and the total-count flag reach the engine through an
 * interceptor that reads this runner's fields whenever the engine asks.
 */
package com.dornemex.abi.core.engine.runner.square;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.DataSourceTraversal;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.DataDetailPagination;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;

import java.util.List;
import java.util.UUID;

/**
 * 明细取数执行器。
 */
public class EngineRunnerForDataDetail extends AbstractEngineRunner {

    /**
     *   为true时不追加行号度量，也不做聚合。
     */
    protected boolean _isWholeCachedRows;
    
    /**
     * Off by default; the engine is asked to count the total only after setCalculateTotal(true).
     */
    protected boolean calculateTotal = false;
    protected DataDetailPagination dataDetailPagination;
    protected DataSourceTraversal.IDataCounter detailDataConsumer;
    protected DataSourceTraversal.SubDataSourceCacheInfo _cacheInfo;

    public EngineRunnerForDataDetail(IDataSourceVisitor dataSourceVisitor,
            SquareModel model, II18nContext i18nCtx, boolean isWholeCachedRows) {
        super(dataSourceVisitor, model, i18nCtx);

        // 明细查询不排除消除字段。
        dataSourceVisitor.getMeta().setEliminations(null);

        _isWholeCachedRows = isWholeCachedRows;
    }

    public void setCalculateTotal(boolean isCalcTotalCount) {
        this.calculateTotal = isCalcTotalCount;
    }

    public void setDataDetailPagination(DataDetailPagination dataDetailPagination) {
        this.dataDetailPagination = dataDetailPagination;
    }

    public void setDetailDataConsumer(DataSourceTraversal.IDataCounter detailDataConsumer) {
        this.detailDataConsumer = detailDataConsumer;
    }

    @Override
    protected DataSourceTraversal createDataSourceTraversal() {
        // A new cache info object with a new UUID key is made each time a traversal is created, so
        // each traversal caches under its own key.
        _cacheInfo = new DataSourceTraversal.SubDataSourceCacheInfo();
        _cacheInfo.setSubDataSourceCacheKey(UUID.randomUUID().toString());
        DataSourceTraversal dataSourceTraversal = super.createDataSourceTraversal();
        dataSourceTraversal.setSubDataSourceCacheInfo(_cacheInfo);
        return dataSourceTraversal;
    }
    
    /**
     * Valid only after createDataSourceTraversal has run; before that, _cacheInfo is null. The
     * same holds for getDataRowTotal.
     */
    public String getSubDataSourceCacheKey() {
        return _cacheInfo.getSubDataSourceCacheKey();
    }

    public long getDataRowTotal() {
        return _cacheInfo.getRowCount();
    }
    
    @Override
    protected void initFilter(List<AnalyticalField> dimensionFields, List<AnalyticalField> measureFields) throws AnalysisException {
        // The row-number measure is added only when rows are not taken whole, which is the same
        // condition under which the interceptor asks for aggregation.
        if (!_isWholeCachedRows) {
            AnalyticalField field = AbstractEngine.createRowNumberMeasure(getModel());
            measureFields.add(field);
        }
    }

    @Override
    protected void initFilterPreparedValueGainer(AbstractEngine engine) throws AnalysisException {
    }

    @Override
    protected void applyAdditionalMeasure(List<AnalyticalField> measureFields) {
    }

    @Override
    protected void initEngine(AbstractEngine engine) {
        // The anonymous interceptor reads the fields on each call, so values set by the setters
        // before the engine queries them are the ones used.
        engine.setDataDetailIntercepter(new AbstractEngine.IDataDetailIntercepter() {
            
            @Override
            public boolean isAggregateNeeded() {
                return !EngineRunnerForDataDetail.this._isWholeCachedRows;
            }

            @Override
            public DataDetailPagination getDataDetailPagination() {
                return EngineRunnerForDataDetail.this.dataDetailPagination;
            }

            @Override
            public boolean isCalcTotalCount() {
                return EngineRunnerForDataDetail.this.calculateTotal;
            }
        });
        
        // The interceptor is installed before the base initEngine runs.
        super.initEngine(engine);
    }

}
