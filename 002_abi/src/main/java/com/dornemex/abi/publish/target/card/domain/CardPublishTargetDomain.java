/*
 * Card publish target domain whose only override supplies data source creators from
 * DataSourceCreatorFactory. It passes the inherited user context and DB executor along with the
 * given tag, exactly as the card management domain does.
 */
package com.dornemex.abi.publish.target.card.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.datasource.DataSourceCreatorFactory;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.schedule.IScheduleEngine;

/**
 * 卡片发布目标：数据源按tag从会话缓存获取（同卡片管理领域）
 */
public class CardPublishTargetDomain extends AbstractCardPublishTargetDomain {

	public CardPublishTargetDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor,
			IScheduleEngine scheduleEngine) {
		super(userContext, tx, dbExecutor, scheduleEngine);
	}

	@Override
	protected AbstractDomain.IDataSourceCreator getDataSourceCreator(String tag) {
		return DataSourceCreatorFactory.getDataSourceCreator(userContext, dbExecutor, tag);
	}
}
