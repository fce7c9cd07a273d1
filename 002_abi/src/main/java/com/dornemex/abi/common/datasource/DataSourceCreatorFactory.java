/*
 * Chooses a data source creator for a tag by looking up what the current user session has cached
 * under that tag. With nothing cached it falls back to a direct-query creator. Otherwise the
 * cached object's type, and whether direct mode is on, select a file-based, mock direct, subject
 * or multi-file creator. Unrecognised types get a creator that always throws.
 */
package com.dornemex.abi.common.datasource;

import com.dornemex.abi.common.cache.AbstractDataSource;
import com.dornemex.abi.common.cache.MultiFileDataSource;
import com.dornemex.abi.common.cache.SingleFileDataSource;
import com.dornemex.abi.common.cache.ThemeDataSource;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.trace.TraceSpansCacheUtil;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.query.api.utils.QueryEngineUtils;
import com.dornemex.abi.subject.domain.SubjectDataSouceCreator;
import com.dornemex.abi.util.LogUtil;

/**
 * 获取数据源工厂类
 */
public class DataSourceCreatorFactory {

	/**
	 * 获取多维数据集源数据实现，单纯通过cache获取
	 */
	public static AbstractDomain.IDataSourceCreator getDataSourceCreator(
			UserContext userContext, String tag) {
		// Passes no executor, which only matters when nothing is cached and the direct-query
		// creator is built.
		return getDataSourceCreator(userContext, null, tag);
	}

	/**
	 * 获取多维数据集源数据实现
	 */
	public static AbstractDomain.IDataSourceCreator getDataSourceCreator(
			UserContext userContext, IDBExecutor dbExecutor, String tag) {
		// The trace tag is set before the lookup, so tracing during creation carries this tag.
		TraceSpansCacheUtil.setTag(tag);
		IUserSession qingSession = SessionUtil.getUserSessionImpl();
		AbstractDataSource dataSource = qingSession.getCache(
				AbstractDataSource.getCacheKey(tag), AbstractDataSource.class);
		if (dataSource == null) {
			return new GeneralDirectQueryDataSourceCreator(dbExecutor, tag,
					userContext);
		} else {
			// Check order matters. Single-file sources win first. In direct mode every multi-file
			// source, themes included, goes to the mock direct creator. Only after that is a theme
			// source told apart from a plain multi-file one.
			if (dataSource instanceof SingleFileDataSource) {
				return new SimpleDataSourceCreator(
						((SingleFileDataSource) dataSource));
			}

			if (QueryEngineUtils.isDirectMode()) {
				if (dataSource instanceof MultiFileDataSource) {
					return new MockDirectQueryDataSourceCreator(
							userContext, (MultiFileDataSource) dataSource);
				}
			}
			if (dataSource instanceof MultiFileDataSource) {
				if (dataSource instanceof ThemeDataSource) {
					return new SubjectDataSouceCreator(userContext, tag,
							(ThemeDataSource) dataSource);
				} else {
					return new MultiFileDataSourceCreator(userContext,
							((MultiFileDataSource) dataSource));
				}
			}
			// Any other cached type is logged and gets a creator whose methods always throw.
			LogUtil.warn("could not find data source for tag:" + tag);
			return new UnkownDataSouceCreator();
		}
	}
}
