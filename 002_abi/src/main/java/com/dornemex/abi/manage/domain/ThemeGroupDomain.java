/*
 * Manages theme groups within a space: listing, creating or renaming, reordering, deleting, and
 * the follow-up work around them. The setters must supply the executor, transaction manager, user
 * context and schedule engine before other calls, because DAOs and reference handlers are built
 * lazily from these fields and then cached. listThemeGroup runs several best-effort maintenance
 * steps whose failures are only logged, with the group query in between. Most writes wrap DAO
 * calls in beginRequired, markRollback on failure and end in finally, and op-log entries are
 * written only after the transaction has ended.
 */
package com.dornemex.abi.manage.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.ref.ISwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.dashboard.reference.IRefHandler;
import com.dornemex.abi.dashboard.reference.impl.RefHandlerFactory;
import com.dornemex.abi.filesystem.manager.fileresource.domain.CleanFileResourceDomain;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.IThemeGroupDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.dao.impl.ThemeGroupDaoImpl;
import com.dornemex.abi.manage.exception.ThemeGroupDuplicateNameException;
import com.dornemex.abi.manage.exception.ThemeGroupNotEmptyException;
import com.dornemex.abi.manage.exception.ThemeManagementException;
import com.dornemex.abi.manage.imexport.domain.ImExportDomain;
import com.dornemex.abi.manage.model.ThemeGroupPO;
import com.dornemex.abi.manage.model.ThemeGroupVO;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.manage.oplog.ManageOpLogEnum;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.preset.domain.PresetManageDomain;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.OpLogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeGroupDomain {

	private IDBExecutor dbExecutor;

	private ITransactionManagement tx;

	private UserContext userContext;

	private IScheduleEngine scheduleEngine;

	private IThemeGroupDao themeGroupDao;

	private IThemeDao iThemeDao;

	/**
	 * Cache of reference handlers keyed by reference type; getRefHandler only ever stores
	 * programableCard or subject keys, so it holds at most two entries.
	 */
	private Map<RefTypeEnum, IRefHandler> refHandlerMap;

	/**
	 * Built on first use from the current dbExecutor and then reused, so a later setDBExecutor
	 * call does not rebind an already created DAO.
	 */
	private IThemeGroupDao getThemeGroupDao() {
		if (themeGroupDao == null) {
			themeGroupDao = new ThemeGroupDaoImpl(dbExecutor);
		}
		return themeGroupDao;
	}

	private IThemeDao getThemeDao() {
		if (iThemeDao == null) {
			iThemeDao = new ThemeDaoImpl(dbExecutor);
		}
		return iThemeDao;
	}

	/**
	 * Only the exact type "2" selects programableCard; any other value, for example "1", falls
	 * back to subject, and a null type throws NullPointerException from equals.
	 */
	private IRefHandler getRefHandler(String sThemeType) {
		RefTypeEnum refType;
		// 主题类型 "2" 对应可编程卡片
		if (sThemeType.equals("2")) {
			refType = RefTypeEnum.programableCard;
		} else {
			refType = RefTypeEnum.subject;
		}
		if (refHandlerMap == null) {
			refHandlerMap = new HashMap<RefTypeEnum, IRefHandler>();
		}
		IRefHandler refHandler = refHandlerMap.get(refType);
		// One handler is created per reference type and reused for later themes and calls on this
		// instance.
		if (refHandler == null) {
			refHandler = RefHandlerFactory.createHandler(refType, dbExecutor, userContext, tx);
			refHandlerMap.put(refType, refHandler);
		}
		return refHandler;
	}

	public void setDBExecutor(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	public void setTx(ITransactionManagement tx) {
		this.tx = tx;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public void setScheduleEngine(IScheduleEngine scheduleEngine) {
		this.scheduleEngine = scheduleEngine;
	}

	/**
	 * The order is: system package import (user space only), preset import, default group
	 * creation, group query, async file cleanup. Only the query can fail the call, with
	 * SQLException wrapped as ThemeManagementException; every other step just logs its error.
	 */
	public List<ThemeGroupVO> listThemeGroup(String spaceId, String userId)
			throws AbstractIntegratedException, ThemeManagementException {
		// 导入主题系统预置包
		//spaceId==userId说明是用户空间，复合空间不导入系统预置包
		try {
			if (userId.equals(spaceId)) {
				ImExportDomain imExportDomain = new ImExportDomain();
				imExportDomain.setTx(tx);
				imExportDomain.setDBExecutor(dbExecutor);
				imExportDomain.setUserContext(userContext);
				imExportDomain.importThemeSysPkg(userId);
			}
		} catch (Exception e) {
			LogUtil.error("listThemeGroup importThemeSysPkg error", e);
		}

		// 预置包导入
		try {
			PresetManageDomain presetManageDomain = new PresetManageDomain();
			presetManageDomain.setTx(tx);
			presetManageDomain.setDBExecutor(dbExecutor);
			presetManageDomain.setUserContext(userContext);
			presetManageDomain.setScheduleEngine(scheduleEngine);
			presetManageDomain.importFiles();
		} catch (Exception e) {
			LogUtil.error("listThemeGroup presetImportFiles error", e);
		}

		// Runs before the query so that a space with no groups already shows the new default group
		// in the returned list.
		try {
			notGroupAddDefaultGroup(spaceId);
		} catch (Exception e) {
			LogUtil.error("listThemeGroup notGroupAddDefaultGroup error", e);
		}

		List<ThemeGroupVO> result = null;
		try {
			result = getUserVisibleThemeGroups(spaceId);
		} catch (SQLException e) {
			throw new ThemeManagementException(e);
		}

		// Started after the query, so a cleanup failure cannot change or drop the result being
		// returned.
		try {
			CleanFileResourceDomain cleanFileResourceDomain = new CleanFileResourceDomain(userContext, dbExecutor, tx);
			cleanFileResourceDomain.asyncCleanTask();
		} catch (Exception e) {
			LogUtil.error("listThemeGroup asyncCleanTask error", e);
		}

		return result;
	}

	/**
	 * The preset user's space always yields an immutable empty list; any other space gets the DAO
	 * list directly, without the maintenance steps of listThemeGroup.
	 */
	public List<ThemeGroupVO> listUnpresetThemeGroup(String spaceId)
			throws AbstractIntegratedException, ThemeManagementException {
		try {
			if(IntegratedHelper.getPresetUserId().equals(spaceId)){
				return Collections.emptyList();
			}
			List<ThemeGroupVO> themeGroups = getThemeGroupDao().listThemeGroup(spaceId);
			return themeGroups;
		} catch (SQLException e) {
			throw new ThemeManagementException(e);
		}

	}

	/**
	 * Uses the current user's id as the space id, which is the user's own space.
	 */
	public List<ThemeGroupVO> getUserVisibleThemeGroups()
			throws AbstractIntegratedException, SQLException {
		return getUserVisibleThemeGroups(userContext.getUserId());
	}

	/**
	 * Same DAO call as getThemeGroups; neither runs the imports or default-group creation.
	 */
	public List<ThemeGroupVO> getUserVisibleThemeGroups(String spaceId)
			throws AbstractIntegratedException, SQLException {
		return getThemeGroupDao().listThemeGroup(spaceId);
	}

	public List<ThemeGroupVO> getThemeGroups(String spaceId) throws AbstractIntegratedException, SQLException {
		return getThemeGroupDao().listThemeGroup(spaceId);
	}

	/**
	 * Adds a single group with the localized default name only when the space has no groups,
	 * whether the DAO returns null or an empty list. The owner is the current user and the space
	 * is the one passed in.
	 */
	private void notGroupAddDefaultGroup(String spaceId) throws AbstractIntegratedException, SQLException, ThemeGroupDuplicateNameException {
		List<ThemeGroupVO> userOwnThemeGroups = getThemeGroupDao().listThemeGroup(spaceId);
		if (userOwnThemeGroups == null || userOwnThemeGroups.isEmpty()) {
			Date createTime = new Date();
			String groupName = Messages.getMLS(userContext, "defaultGroupName", "默认分类", Messages.ProjectName.ABI_THEME);
			ThemeGroupPO newThemeGroup = new ThemeGroupPO();
			newThemeGroup.setThemeGroupName(groupName);
			newThemeGroup.setCreateTime(createTime);
			newThemeGroup.setUpdateTime(createTime);
			newThemeGroup.setUserID(userContext.getUserId());
			newThemeGroup.setSpaceId(spaceId);
			// Each failure type marks the transaction for rollback and is rethrown unchanged; end
			// runs in every case.
			try {
				tx.beginRequired();
				getThemeGroupDao().saveThemeGroup(newThemeGroup);
			} catch (AbstractIntegratedException e) {
				this.tx.markRollback();
				throw e;
			} catch (ThemeGroupDuplicateNameException e) {
				this.tx.markRollback();
				throw e;
			} catch (SQLException e) {
				this.tx.markRollback();
				throw e;
			} finally {
				this.tx.end();
			}
		}
	}

	/**
	 * A null group id means insert, and the new id from the DAO is returned. A non-null id means
	 * update: the previous name is read first for the op log, then dashboard references are
	 * rewritten. The op log is written after end, so a logging failure cannot roll back the save.
	 */
	public String saveOrUpdateThemeGroup(ThemeGroupPO groupPO) throws ThemeGroupDuplicateNameException, AbstractIntegratedException, ThemeManagementException {
		String oldThemeGroupName = null;
		String themeGroupId;
		boolean isUpdate;
		try {
			tx.beginRequired();
			themeGroupId = groupPO.getThemeGroupID();
			isUpdate = groupPO.getThemeGroupID() != null;
			if (isUpdate) {
				// If the group is not found here, oldThemeGroupName stays null and the rename log
				// records a null old name.
				ThemeGroupVO groupVO = getThemeGroupDao().loadSpaceThemeGroupByGroupId(groupPO.getSpaceId(), themeGroupId);
				if (groupVO != null) {
					oldThemeGroupName = groupVO.getThemeGroupName();
				}
				getThemeGroupDao().updateThemeGroup(groupPO);
			} else {
				themeGroupId = getThemeGroupDao().saveThemeGroup(groupPO);
			}
			// Runs inside the same transaction as the update, so a reference failure rolls back
			// the rename as well.
			if (isUpdate) {
				updateDashboardRef(themeGroupId, groupPO);
			}
		} catch (ThemeGroupDuplicateNameException e) {
			tx.markRollback();
			throw e;
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new ThemeManagementException(e);
		} finally {
			tx.end();
		}

		// EDIT leads addOpLog to the rename description with parameters [old name, new name].
		OpLogActionType opLogActionType = isUpdate ? OpLogActionType.EDIT : OpLogActionType.NEW;
		addOpLog(opLogActionType, groupPO.getThemeGroupName(), oldThemeGroupName);

		return themeGroupId;
	}

	/**
	 * NEW and DELETE log one parameter, the group name. Any other action type is logged as a
	 * rename with two parameters; for example EDIT from "A" to "B" gives ["A", "B"]. Any exception
	 * is only logged as a warning, so callers never see it.
	 */
	private void addOpLog(OpLogActionType opLogActionType, String themeGroupName, String oldThemeGroupName) {
		try {
			MultiLangEnumBridge opDesc = null;
			List<String> params = new ArrayList<String>(2);
			if (opLogActionType == OpLogActionType.NEW) {
				opDesc = ManageOpLogEnum.NEW_DIRECTORY.getOpDesc();
			} else if (opLogActionType == OpLogActionType.DELETE) {
				opDesc = ManageOpLogEnum.DELETE_DIRECTORY.getOpDesc();
			} else {
				opDesc = ManageOpLogEnum.RENAME_DIRECTORY.getOpDesc();
				params.add(oldThemeGroupName);
			}
			params.add(themeGroupName);
			OpLogUtil.addLog(new OpLogBO(opLogActionType, opDesc, params));
		} catch (Exception e) {
			LogUtil.warn("theme group add log error:" + e.getMessage());
		}
	}

	public Integer saveOrderTheme(List<ThemePO> themePOList) throws ThemeManagementException, AbstractIntegratedException {
		// The key is per account and user; account "a1" with user "u1" gives
		// "save.theme.order.a1.u1", so concurrent reorders by the same user are serialized.
		String lockKey = "save.theme.order." + userContext.getAccountId() + "." + userContext.getUserId();
		ILock transactionLock = LockFactory.createLock(lockKey);
		boolean succeed = false;
		try {
			// Waits up to the 30000L timeout passed to tryLock; if that fails, an
			// IntegratedRuntimeException is raised before any transaction begins.
			succeed = transactionLock.tryLock(30000L);
			if (!succeed) {
				throw new IntegratedRuntimeException("lock " + lockKey + " time out.");
			}
			tx.beginRequired();
			for (ThemePO themePO : themePOList) {
				getThemeDao().updateThemeForOrder(themePO);
			}
			// The count is the size of the input list, not the number of rows the DAO changed; an
			// empty list returns 0.
			return themePOList.size();
		} catch (AbstractIntegratedException e) {
			this.tx.markRollback();
			throw e;
		} catch (SQLException e) {
			this.tx.markRollback();
			throw new ThemeManagementException(e);
		} catch (LockRequireException e) {
			throw new ThemeManagementException(e);
		} catch (InterruptedException e) {
			throw new ThemeManagementException(e);
		} finally {
			this.tx.end();
			// The lock is released only if it was acquired, and only after the transaction has
			// ended.
			if (succeed) {
				transactionLock.unlock();
			}
		}
	}

	public Integer saveOrderThemeGroup(List<ThemeGroupPO> groupPOList) throws ThemeManagementException, AbstractIntegratedException {
		// The key prefix differs from the one in saveOrderTheme, so reordering groups and
		// reordering themes do not block each other.
		String lockKey = "save.order.theme.group." + userContext.getAccountId() + "." + userContext.getUserId();
		ILock transactionLock = LockFactory.createLock(lockKey);
		boolean succeed = false;
		try {
			succeed = transactionLock.tryLock(30000L);
			if (!succeed) {
				throw new IntegratedRuntimeException("lock " + lockKey + " time out.");
			}
			this.tx.beginRequired();
			for (ThemeGroupPO themeGroupPO : groupPOList) {
				getThemeGroupDao().updateThemeGroupForOrder(themeGroupPO);
			}
			return groupPOList.size();
		} catch (AbstractIntegratedException e) {
			this.tx.markRollback();
			throw e;
		} catch (SQLException e) {
			this.tx.markRollback();
			throw new ThemeManagementException(e);
		} catch (LockRequireException e) {
			throw new ThemeManagementException(e);
		} catch (InterruptedException e) {
			throw new ThemeManagementException(e);
		} finally {
			this.tx.end();
			if (succeed) {
				transactionLock.unlock();
			}
		}
	}

	/**
	 * Succeeds only for a group with no themes in the space; otherwise ThemeGroupNotEmptyException
	 * is thrown and nothing is deleted. A successful call always returns true.
	 */
	public boolean deleteThemeGroup(String spaceId, String groupID) throws ThemeManagementException, AbstractIntegratedException {
		String groupName = null;
		List<ThemeVO> themes;
		try {
			// The emptiness check runs before and outside the delete transaction.
			themes = getThemeDao().listThemes(spaceId, groupID, null, null);
		} catch (SQLException e) {
			throw new ThemeManagementException(e);
		}
		if (themes.isEmpty()) {
			try {
				tx.beginRequired();
				// The name is read before the delete so the op log can still show it; it stays
				// null if the group is not found.
				ThemeGroupVO groupVO = getThemeGroupDao().loadSpaceThemeGroupByGroupId(spaceId, groupID);
				if (groupVO != null) {
					groupName = groupVO.getThemeGroupName();
				}
				getThemeGroupDao().deleteThemeGroup(spaceId, groupID);
			} catch (AbstractIntegratedException e) {
				this.tx.markRollback();
				throw e;
			} catch (SQLException e) {
				this.tx.markRollback();
				throw new ThemeManagementException(e);
			} finally {
				this.tx.end();
			}
			// Logged after end, so a logging error cannot undo the committed delete.
			addOpLog(OpLogActionType.DELETE, groupName, null);
			return true;
		} else {
			throw new ThemeGroupNotEmptyException();
		}
	}

	public ThemeGroupVO loadThemeGroupByGroupName(String spaceId, String themeGroupName) throws AbstractIntegratedException, SQLException {
		return getThemeGroupDao().loadThemeGroupByGroupName(spaceId, themeGroupName);
	}

	/**
	 * For every theme returned for the group, builds a path from the group name in groupPO (the
	 * new name on a rename) plus "/" and the theme name, e.g. "Sales/Monthly". It then asks the
	 * matching reference handler to replace that persisted path with the theme id. Handlers
	 * without a path/id switcher are skipped.
	 */
	private void updateDashboardRef(String themeGroupId, ThemeGroupPO groupPO) throws AbstractIntegratedException, SQLException {
		String userId = userContext.getUserId();
		List<ThemeVO> themeList = getThemeDao().listThemesUnionPreset(groupPO.getSpaceId(), themeGroupId, null);
		for (int i = 0; i < themeList.size(); i++) {
			ThemeVO themeVO = themeList.get(i);
			String fullPath = groupPO.getThemeGroupName() + "/" + themeVO.getThemeName();
			String themeType = themeVO.getThemeType();
			IRefHandler refHandler = getRefHandler(themeType);
			ISwitchPathAndIdHandler switchPathAndIdHandler = refHandler.getSwitchPathAndIdHandler();
			if (switchPathAndIdHandler != null) {
				switchPathAndIdHandler.replacePersistentPathToId(fullPath, themeVO.getThemeID(), userId);
			}

		}
	}

	/**
	 * Removes every group of the space in one DAO call, with no transaction handling, no
	 * empty-group check and no op log.
	 */
	public void deleteThemeGroupBySpaceId(String spaceId) throws AbstractIntegratedException, SQLException {
		getThemeGroupDao().deleteThemeGroupBySpaceId(spaceId);
	}

}
