/*
 * Supplies theme-specific lookups for the schedule-execution handling it inherits: execution
 * records are read by id through a theme DAO built on first use from the inherited executor.
 */
package com.dornemex.abi.manage.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.schedule.domain.AbstractScheduleExecuteDomain;
import com.dornemex.abi.schedule.model.ScheduleExecuteVO;

import java.sql.SQLException;
import java.util.Map;

public class ThemeScheduleExecuteDomain extends AbstractScheduleExecuteDomain{
	
	/**
	 * Built by getThemeDao on first use and reused for every later call.
	 */
	private IThemeDao iThemeDao;
	
	public ThemeScheduleExecuteDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
		super(userContext, dbExecutor, tx);
	}
	
	private IThemeDao getThemeDao() {
		if (iThemeDao == null) {
			iThemeDao = new ThemeDaoImpl(this.dbExecutor);
		}
		return iThemeDao;
	}

	/**
	 * Delegates to the theme DAO; SQL errors reach the caller unchanged.
	 */
	@Override
	public ScheduleExecuteVO findById(String id) throws AbstractIntegratedException, SQLException {
		return getThemeDao().findById(id);
	}

	@Override
	public Map<String, Object> getResultInfo(ScheduleExecuteVO scheduleExecuteVO) throws AbstractIntegratedException,
			SQLException {
		return null;
	}
	
}
