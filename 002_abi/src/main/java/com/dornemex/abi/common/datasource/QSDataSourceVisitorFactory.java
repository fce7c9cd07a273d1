/*
 * Adapts the factory lookup to the visitor-factory interface: it resolves the creator for the tag
 * and asks it for a data visitor.
 */
package com.dornemex.abi.common.datasource;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDataSourceVisitorFactory;
import com.dornemex.abi.domain.AbstractDomain;

/**
 * 多维数据集获取数据源的工厂方法
 */
public class QSDataSourceVisitorFactory implements
		IDataSourceVisitorFactory {

	public IDataSourceVisitor newDataSourceVisitor(UserContext userContext,
			String tag) throws AbstractDataSourceException {
		// Uses the overload without a DB executor, so if nothing is cached under the tag, the
		// direct-query creator gets a null executor.
		AbstractDomain.IDataSourceCreator creator = DataSourceCreatorFactory
				.getDataSourceCreator(userContext, tag);
		return creator.createDataSourceVisitor();
	}

}
