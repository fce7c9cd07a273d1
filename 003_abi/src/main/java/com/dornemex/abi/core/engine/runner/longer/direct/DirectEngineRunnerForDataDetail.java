/*
 * Builds the data-source traversal for detail mode on a direct source. It wires in a row counter
 * that, depending on calculateTotal, either records a total row count or passes each row on to the
 * detail consumer.
 */
package com.dornemex.abi.core.engine.runner.longer.direct;

import com.dornemex.abi.core.engine.DataSourceTraversal;
import com.dornemex.abi.core.engine.runner.longer.EngineRunnerForDataDetail;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;

import java.util.Map;

/**
 * 明细模式时使用的Runner，主要初始化数据探索的工作
 */
public class DirectEngineRunnerForDataDetail extends EngineRunnerForDataDetail {

	public DirectEngineRunnerForDataDetail(IDataSourceVisitor dataSourceVisitor, AnalyticalModel model, boolean isWholeCachedRows) {
		super(dataSourceVisitor, model, isWholeCachedRows);
	}

	@Override
	protected DataSourceTraversal createDataSourceTraversal() {
		// A new cache info is created on every call, so the row count recorded by an earlier
		// traversal is replaced, not reused.
		_cacheInfo = new DataSourceTraversal.SubDataSourceCacheInfo();
		DataSourceTraversal dataSourceTraversal = new DataSourceTraversal(getDataSourceVisitor());
		dataSourceTraversal.setCalculateTotal(calculateTotal);
		dataSourceTraversal.setDataDetailPagination(dataDetailPagination);
		dataSourceTraversal.setDataCounter(new DataSourceTraversal.IDataCounter() {
			@Override
			public void countOneRow(Map<String, ?> row) throws AnalysisException {
				if(calculateTotal) {
					// In total mode each row is treated as a count row. A non-null TOTAL_COUNT
					// value is cast to Long and stored as the row count, and a null leaves the
					// count unchanged. In detail mode rows are dropped when no consumer is set.
					Object result = row.get("TOTAL_COUNT");
					if(result!=null){
						_cacheInfo.setRowCount((Long) result);
					}
				} else {
					if(detailDataConsumer!=null) {
						detailDataConsumer.countOneRow(row);
					}
				}
			}
		});
		return dataSourceTraversal;
	}
}
