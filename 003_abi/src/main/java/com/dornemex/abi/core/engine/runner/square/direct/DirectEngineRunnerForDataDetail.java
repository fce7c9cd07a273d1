/*
 * Builds the traversal for a data-detail run over a direct data source. A fresh
 * DataSourceTraversal gets the runtime pushdown filters, the total flag, the pagination setting
 * and a row counter. When calculateTotal is set, the counter records the row count into newly
 * created cache info. Otherwise it forwards each row to the detail consumer, if there is one.
 */
package com.dornemex.abi.core.engine.runner.square.direct;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.DataSourceTraversal;
import com.dornemex.abi.core.engine.runner.square.EngineRunnerForDataDetail;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;

import java.util.Map;

public class DirectEngineRunnerForDataDetail extends EngineRunnerForDataDetail {
    public DirectEngineRunnerForDataDetail(IDataSourceVisitor dataSourceVisitor, SquareModel model, II18nContext ctx,
            boolean isWholeCachedRows) {
        super(dataSourceVisitor, model, ctx, isWholeCachedRows);
    }

    @Override
    protected DataSourceTraversal createDataSourceTraversal() {
        // Created anew on each call, so a row count from an earlier traversal does not carry over.
        this._cacheInfo = new DataSourceTraversal.SubDataSourceCacheInfo();
        DataSourceTraversal dataSourceTraversal = new DataSourceTraversal(getDataSourceVisitor());
        this.attachRuntimePushdownFilters(dataSourceTraversal);
        dataSourceTraversal.setCalculateTotal(this.calculateTotal);
        dataSourceTraversal.setDataDetailPagination(this.dataDetailPagination);
        dataSourceTraversal.setDataCounter(new DataSourceTraversal.IDataCounter() {
            @Override
            public void countOneRow(Map<String, ?> row) throws AnalysisException {
                if (DirectEngineRunnerForDataDetail.this.calculateTotal) {
                    // The TOTAL_COUNT value is cast to Long, and a row without it leaves the count
                    // unchanged.
                    Object result = row.get("TOTAL_COUNT");
                    if (result != null) {
                        DirectEngineRunnerForDataDetail.this._cacheInfo.setRowCount((Long) result);
                    }
                } else if (DirectEngineRunnerForDataDetail.this.detailDataConsumer != null) {
                    DirectEngineRunnerForDataDetail.this.detailDataConsumer.countOneRow(row);
                }
            }
        });
        return dataSourceTraversal;
    }
}
