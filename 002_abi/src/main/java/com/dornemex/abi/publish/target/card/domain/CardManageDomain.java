/*
 * Fills in the card management domain's two hooks. User names come from IntegratedHelper, and data
 * source creators come from DataSourceCreatorFactory, keyed by tag and built with the inherited
 * user context and DB executor.
 */
package com.dornemex.abi.publish.target.card.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.datasource.DataSourceCreatorFactory;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.util.IntegratedHelper;

/**
 * 卡片管理领域：用户名取自集成帮助类，数据源按tag从会话缓存获取
 */
public class CardManageDomain extends AbstractCardManageDomain {

	public CardManageDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor,
			IScheduleEngine scheduleEngine) {
		super(userContext, tx, dbExecutor, scheduleEngine);
	}

	@Override
	protected String getUserName(String userId) throws IntegratedRuntimeException {
		// Any IntegratedRuntimeException from the lookup propagates unchanged to the caller.
		return IntegratedHelper.getUserName(userId);
	}

	@Override
	protected AbstractDomain.IDataSourceCreator getDataSourceCreator(String tag) {
		return DataSourceCreatorFactory.getDataSourceCreator(userContext, dbExecutor, tag);
	}
}
