/*
 * Runs the multidimensional engine to fetch detail rows into a sub-data-source cache, whose key
 * and row count are read after the traversal. When rows are not cached whole, a row-number measure
 * is added and the engine's detail interceptor reports that aggregation is needed; otherwise
 * neither happens. No filter candidate values are prepared.
 */
package com.dornemex.abi.core.engine.runner.longer;

import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.DataSourceTraversal;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;

import java.util.List;
import java.util.UUID;

/**
 * 获取明细数据
 *
 */
public class MdEngineRunnerForDataDetail extends MdEngineRunner{
	/**
	 * 子数据源缓存信息
	 */
	private DataSourceTraversal.SubDataSourceCacheInfo _cacheInfo;
	private boolean _isWholeCachedRows;
	
	public MdEngineRunnerForDataDetail(IDataSourceVisitor dataSourceVisitor,
			AnalyticalModel model, boolean isWholeCachedRows) {
		super(dataSourceVisitor, model);
		_isWholeCachedRows = isWholeCachedRows;
	}
	
	@Override
	protected DataSourceTraversal createDataSourceTraversal() {
		// 创建子数据源缓存信息，并赋予一个 UUID 作为唯一的 key
		_cacheInfo = new DataSourceTraversal.SubDataSourceCacheInfo();
		// A fresh random key is created each time a traversal is created, so repeated runs do not
		// share a cache entry.
		_cacheInfo.setSubDataSourceCacheKey(UUID.randomUUID().toString());
		DataSourceTraversal dataSourceTraversal = super.createDataSourceTraversal();
		// 设置子数据源缓存信息
		dataSourceTraversal.setSubDataSourceCacheInfo(_cacheInfo);
		return dataSourceTraversal;
	}
	
	/**
	 * 子数据源指定的 key
	 */
	public String getSubDataSourceCacheKey() {
		// _cacheInfo is set only in createDataSourceTraversal, so both getters depend on that
		// method having run first.
		return _cacheInfo.getSubDataSourceCacheKey();
	}
	
	/**
	 * 子数据源缓存的数据行总数
	 */
	public long getDataRowTotal() {
		return _cacheInfo.getRowCount();
	}
	
	/**
	 * 不是整体缓存行时，追加一个行号度量
	 * 
	 * @param dimensionFields
	 * @param measureFields
	 */
	@Override
	protected void initFilter(List<AnalyticalField> dimensionFields,
			List<AnalyticalField> measureFields) {
		// This replaces the inherited initFilter, so prepared-value target fields are not moved
		// into the measures for detail runs.
		if (!_isWholeCachedRows) {
			AnalyticalField field = AbstractEngine.createRowNumberMeasure(getModel());
			measureFields.add(field);
		}
	}
	
	@Override
	protected void initFilterPreparedValueGainer(AbstractEngine engine) {
		// 明细数据不准备筛选器备选值
	}
	
	@Override
	protected AbstractEngine createEngine() {
		AbstractEngine engine = super.createEngine();
		engine.setDataDetailIntercepter(new AbstractEngine.IDataDetailIntercepter(){
			@Override
			public boolean isAggregateNeeded() {
				// This follows the same condition as initFilter, so aggregation is requested
				// exactly when a row-number measure was added.
				return !_isWholeCachedRows;
			}
		});
		return engine;
	}
}
