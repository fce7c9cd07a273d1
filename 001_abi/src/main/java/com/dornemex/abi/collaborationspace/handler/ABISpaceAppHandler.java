/*
 * Handles this application's part of a collaboration space: license checks, whether the space
 * still holds business subjects, deleting them with their resources and directories, and finding
 * or releasing business locks. The lockable items are the space's subjects plus the resources
 * under them, gathered by queryLockBizIds and shared by both lock methods. Every query goes
 * through the executor given at construction.
 */
package com.dornemex.abi.collaborationspace.handler;

import com.dornemex.abi.collaboration.handler.ICollaborationSpaceAppHandler;
import com.dornemex.abi.collaboration.model.AppType;
import com.dornemex.abi.collaborationspace.dao.CollaborationSpaceDao;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.license.ILicenceChecker;
import com.dornemex.abi.lock.dao.IBizLockDao;
import com.dornemex.abi.lock.dao.impl.BizLockDaoImpl;
import com.dornemex.abi.lock.model.BizLockPO;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.SqlUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 轻分析在协作空间中的应用处理：应用许可、空间下的业务主题数据及其业务锁
 */
public class ABISpaceAppHandler implements ICollaborationSpaceAppHandler {

	private IDBExecutor dbExecutor;

	public ABISpaceAppHandler(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
		this.dbExecutor = dbExecutor;
	}

	@Override
	public boolean hasAppLicense(String userId) {
		return checkAppLicense(userId) == 0;
	}

	/**
	 * 应用许可由注册的许可检查器判断，0 为可用，其他为许可错误码
	 */
	@Override
	public int checkAppLicense(String userId) {
		ILicenceChecker checker = (ILicenceChecker) CustomStrategyRegistrar.getStrategy(ILicenceChecker.class);
		if (checker == null) {
			// Fails with a RuntimeException rather than a false answer when no checker is
			// registered, so hasAppLicense throws too.
			throw new RuntimeException("Get ILicenceChecker Impl Failed, Please check LicenseChecker is registed.");
		}
		return checker.checkLicence();
	}

	/**
	 * 预置空间仅管理员可访问
	 */
	@Override
	public boolean checkPresetSpacePermission() throws AbstractIntegratedException {
		return IntegratedHelper.isCurrentUserInQingAdminRole();
	}

	@Override
	public boolean hasSpaceData(String spaceId) throws AbstractIntegratedException, SQLException {
		return !querySubjectIds(spaceId).isEmpty();
	}

	@Override
	public void deleteSpaceData(String spaceId) throws AbstractIntegratedException, SQLException {
		List<String> subjectIds = querySubjectIds(spaceId);
		CollaborationSpaceDao spaceDao = new CollaborationSpaceDao(dbExecutor);
		// Children go first. Resource directories and resources are removed by the subject ids
		// read above, before the subjects themselves are deleted. After that those ids could no
		// longer be found by space, and subject directories go last by space id.
		spaceDao.deleteResourceDirectoriesBySubjectIds(subjectIds);
		spaceDao.deleteResourcesBySubjectIds(subjectIds);
		spaceDao.deleteSubjectsBySpaceId(spaceId);
		spaceDao.deleteSubjectDirectoriesBySpaceId(spaceId);
	}

	@Override
	public Set<String> filterLockedSpaceDataUser(Set<String> needLockIds, String spaceId) throws AbstractIntegratedException, SQLException {
		Set<String> lockedUserIds = new HashSet<>(10);
		// Loads every lock on the space's subjects and resources, then keeps the holders listed in
		// needLockIds. A holder appears once in the result however many locks they hold.
		List<BizLockPO> locks = new BizLockDaoImpl(dbExecutor).queryLocks(queryLockBizIds(spaceId));
		for (BizLockPO lock : locks) {
			if (needLockIds.contains(lock.getHolderId())) {
				lockedUserIds.add(lock.getHolderId());
			}
		}
		return lockedUserIds;
	}

	@Override
	public void releaseSpaceDataLock(Set<String> lockedUserIds, String spaceId) throws AbstractIntegratedException, SQLException {
		List<String> bizIds = queryLockBizIds(spaceId);
		// An empty space has nothing lockable, so there is nothing to release, and the lock dao is
		// never called with an empty id list.
		if (bizIds.isEmpty()) {
			return;
		}
		IBizLockDao lockDao = new BizLockDaoImpl(dbExecutor);
		// One delete call per user, each over all of the space's lockable ids.
		for (String userId : lockedUserIds) {
			lockDao.deleteLocksByBizIds(bizIds, userId);
		}
	}

	@Override
	public AppType getAppType() {
		return AppType.ABI;
	}

	/**
	 * 空间下的业务主题
	 */
	private List<String> querySubjectIds(String spaceId) throws AbstractIntegratedException, SQLException {
		return queryIds("SELECT FID FROM T_ABI_SUBJECT WHERE FSPACEID = ?", new Object[] { spaceId });
	}

	/**
	 * 空间下可加业务锁的单据：业务主题及其资源
	 */
	private List<String> queryLockBizIds(String spaceId) throws AbstractIntegratedException, SQLException {
		// The list from querySubjectIds is extended in place with resource ids, so subjects come
		// first. With no subjects the resource query is skipped, because an IN list needs at least
		// one id. With two subjects, appendInCondition is given size 2 and the two subject ids are
		// the parameters.
		List<String> bizIds = querySubjectIds(spaceId);
		if (!bizIds.isEmpty()) {
			bizIds.addAll(queryIds(SqlUtil.appendInCondition("SELECT FID FROM t_abi_resource WHERE FSubjectID IN ", bizIds.size()), bizIds.toArray()));
		}
		return bizIds;
	}

	private List<String> queryIds(String sql, Object[] params) throws AbstractIntegratedException, SQLException {
		return dbExecutor.query(sql, params, new ResultHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				// Reads the first column of every row as a String, in row order. No rows gives an
				// empty list, never null.
				List<String> ids = new ArrayList<>(10);
				while (rs.next()) {
					ids.add(rs.getString(1));
				}
				return ids;
			}
		});
	}
}
