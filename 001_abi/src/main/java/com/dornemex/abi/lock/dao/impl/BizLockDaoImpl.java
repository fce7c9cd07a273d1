/*
 * Carries out the lock DAO operations by running the SQL constants through the injected executor,
 * binding positional parameters in the order of their placeholders. Batch methods size their IN
 * clause from the id count and return early on an empty list, so no statement runs then. Both
 * queries map rows through one shared row mapper.
 */
package com.dornemex.abi.lock.dao.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.lock.dao.BizLockSqlContent;
import com.dornemex.abi.lock.dao.IBizLockDao;
import com.dornemex.abi.lock.model.BizLockPO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.SqlUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @Description 业务锁（胖单据）数据访问层操作实现
 */
public class BizLockDaoImpl implements IBizLockDao {

	private IDBExecutor dbExecutor;

	public BizLockDaoImpl(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	@Override
	public void insertLock(BizLockPO lock) throws AbstractIntegratedException, SQLException {
		// The array order must match the INSERT column order FID, FBIZID, FHOLDERID. The id is
		// taken from the caller as given; nothing is generated here.
		Object[] params = { lock.getId(), lock.getBizId(), lock.getHolderId() };
		dbExecutor.execute(BizLockSqlContent.INSERT_LOCK, params);
	}

	@Override
	public void deleteLock(String bizId, String holderId) throws AbstractIntegratedException, SQLException {
		dbExecutor.execute(BizLockSqlContent.DELETE_LOCK, new Object[] { bizId, holderId });
	}

	@Override
	public void deleteLockByBizId(String bizId) throws AbstractIntegratedException, SQLException {
		dbExecutor.execute(BizLockSqlContent.DELETE_LOCK_BY_BIZ_ID, new Object[] { bizId });
	}

	@Override
	public void deleteLockByBizIds(List<String> bizIds) throws AbstractIntegratedException, SQLException {
		if (CollectionUtils.isEmpty(bizIds)) {
			return;
		}
		// The ids are bound in list order, so the IN clause built from this count must hold
		// exactly one placeholder per id.
		String sql = SqlUtil.appendInCondition(BizLockSqlContent.DELETE_LOCKS_BY_BIZ_IDS, bizIds.size());
		dbExecutor.execute(sql, bizIds.toArray());
	}

	@Override
	public void deleteLocksByBizIds(List<String> bizIds, String holderId)
			throws AbstractIntegratedException, SQLException {
		if (CollectionUtils.isEmpty(bizIds)) {
			return;
		}
		// The holder condition follows the IN list, so its placeholder is the last one and must be
		// bound after all the ids.
		String sql = SqlUtil.appendInCondition(BizLockSqlContent.DELETE_LOCKS_BY_BIZ_IDS_AND_HOLDER, bizIds.size())
				+ "AND FHOLDERID = ?";
		// For three ids the array has length 4. toArray fills slots 0 to 2 with the ids, and the
		// next line puts the holder id in slot 3.
		Object[] params = new Object[bizIds.size() + 1];
		bizIds.toArray(params);
		params[bizIds.size()] = holderId;
		dbExecutor.execute(sql, params);
	}

	@Override
	public BizLockPO queryLock(String bizId) throws AbstractIntegratedException, SQLException {
		return dbExecutor.query(BizLockSqlContent.QUERY_LOCK_BY_BIZ_ID, new Object[] { bizId },
				new ResultHandler<BizLockPO>() {
					@Override
					public BizLockPO handle(ResultSet rs) throws SQLException {
						// Only the first row is mapped, and null is returned when there are none.
						// If several holders lock the same document, the rest are ignored.
						if (rs.next()) {
							return mapResultSet(rs);
						}
						return null;
					}
				});
	}

	@Override
	public List<BizLockPO> queryLocks(List<String> bizIds) throws AbstractIntegratedException, SQLException {
		if (CollectionUtils.isEmpty(bizIds)) {
			// Collections.emptyList is immutable, so callers must not add to the list returned for
			// empty input.
			return Collections.emptyList();
		}
		String sql = SqlUtil.appendInCondition(BizLockSqlContent.QUERY_LOCKS_BY_BIZ_IDS, bizIds.size());
		return dbExecutor.query(sql, bizIds.toArray(), new ResultHandler<List<BizLockPO>>() {
			@Override
			public List<BizLockPO> handle(ResultSet rs) throws SQLException {
				List<BizLockPO> list = new ArrayList<>();
				while (rs.next()) {
					list.add(mapResultSet(rs));
				}
				return list;
			}
		});
	}

	/**
	 * 将结果集映射为PO对象
	 * 
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private BizLockPO mapResultSet(ResultSet rs) throws SQLException {
		// Columns are read by name, so they must stay in the SELECT lists of both query constants.
		BizLockPO lock = new BizLockPO();
		lock.setId(rs.getString("FID"));
		lock.setBizId(rs.getString("FBIZID"));
		lock.setHolderId(rs.getString("FHOLDERID"));
		return lock;
	}

}
