/*
 * Tracks, for each account, which datacenter UUID holds light-app data and whether it has finished
 * syncing, by combining a database row with two static maps shared by all instances. SYNCED_MAP
 * caches only models in SYNCED status, so a cache miss falls back to the database.
 * SQL_VISITED_TIME_MAP limits loadDatacenterInfoMap to one database visit per account every five
 * minutes. When no row exists, a per-account lock from LockFactory guards the creation of a
 * SYNCHRONIZING row with a random UUID; finishSync later marks it SYNCED and caches it, and only
 * then does getSyncedDatacenterUUID return the UUID.
 */
package com.dornemex.abi.publish.target.lapp;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.publish.target.lapp.dao.LappDao;
import com.dornemex.abi.publish.target.lapp.exception.ExecuteSqlException;
import com.dornemex.abi.publish.target.lapp.model.DatacenterSyncModel;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LappSyncDomain {

	/**
	 * The account id is appended so each account has its own creation lock.
	 */
	private static final String LAPP_SYNC_LOCK_KEY = "lapp.sync.lock.";

	private LappDao lappDao;

	private UserContext userContext;

	private IDBExecutor dbExecutor;

	private ITransactionManagement tx;

	/**
	 * 1000 * 60 * 5 = 300000 ms, five minutes; used both as the SQL visit window and as the
	 * SYNCHRONIZING timeout.
	 */
	public static final long EXPIRES_TIME = 1000 * 60 * 5;

	/**
	 * Account id to synced model; static, so shared across instances, and written only for SYNCED
	 * models.
	 */
	private static Map<String, DatacenterSyncModel> SYNCED_MAP = new HashMap<String, DatacenterSyncModel>(16);

	/**
	 * Account id to the time in milliseconds of the last database visit made by
	 * loadDatacenterInfoMap.
	 */
	private static Map<String, Long> SQL_VISITED_TIME_MAP = Collections.synchronizedMap(new HashMap<>(16));

	public LappSyncDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor) {
		this.userContext = userContext;
		this.tx = tx;
		this.dbExecutor = dbExecutor;
	}

	private LappDao getLappDao(){
		if(lappDao == null){
			lappDao = new LappDao(dbExecutor);
		}
		return lappDao;
	}

	/**
	 * 获取已经同步好的datacenterId, 说明此时已经有个同步过的所有数据的datacenter，
	 * 如果返回null， 说明没有同步到轻应用上的数据或者数据还处于同步状态
	 */
	public String getSyncedDatacenterUUID() throws AbstractException {
		// On a cache miss the database is read without locking, and no row is created here.
		DatacenterSyncModel syncModel = getFromMemCacheSynced();

		if(syncModel == null) {
			syncModel = getSyncInfoFromSQL();
		}

		if(syncModel != null && syncModel.getSyncStatus() == DatacenterSyncModel.SyncStatusEnum.SYNCED) {
			return syncModel.getDatacenterUUID();
		}

		return null;
	}

	/**
	 * 同步完成
	 */
	public void finishSync(String datacenterUUID) throws AbstractException, InterruptedException {
		// A new model rather than the stored one is written, so only UUID, status and time are
		// passed to updateSyncInfo.
		DatacenterSyncModel syncModel = new DatacenterSyncModel();
		syncModel.setDatacenterUUID(datacenterUUID);
		syncModel.setSyncStatus(DatacenterSyncModel.SyncStatusEnum.SYNCED);
		syncModel.setSyncTime(System.currentTimeMillis());
		updateSyncInfo(syncModel);
	}

	/**
	 * 获取datacenter信息，如果当前时间和上次访问的时间小于过期时间， 那么不访问SQL，返回不需要同步
	 */
	public Map<String, Object> loadDatacenterInfoMap() throws AbstractException, InterruptedException {
		DatacenterSyncModel model = null;
		// With a visit at t, a call at t+300000 is still skipped because of the inclusive
		// comparison, while t+300001 goes to the database. The time is recorded before loading, so
		// a failed load also blocks retries for five minutes.
		if(isCanVisitSQL()){
			setSQLVisitedTime();
			model = loadSyncInfo();
		}

		// The model is null when the call is throttled or the creation lock is busy, which reports
		// isNeedSync as false.
		return collectDatacenterInfoMap(model);
	}

	private boolean isCanVisitSQL(){
		Long visitedTime = SQL_VISITED_TIME_MAP.get(userContext.getAccountId());
		if(visitedTime != null && System.currentTimeMillis() <= visitedTime + EXPIRES_TIME){
			return false;
		}
		return true;
	}

	private void setSQLVisitedTime(){
		SQL_VISITED_TIME_MAP.put(userContext.getAccountId(), System.currentTimeMillis());
	}

	private DatacenterSyncModel loadSyncInfo() throws AbstractException, InterruptedException {
		//对内存数据加锁，避免所有的线程都去尝试从DB获取数据
		synchronized (SYNCED_MAP) {
			DatacenterSyncModel syncModel = getFromMemCacheSynced();

			// 如果此时缓存中没有， 再从数据库获取， 获取后，再次更新内存
			if(syncModel == null) {
				syncModel = loadSyncInfoFromSQL();

				if(syncModel != null){
					setMemCacheIfSynced(syncModel);

					//如果获取到的是正在同步中状态， 那么需要再次判断是否超时，超时再走一次update
					if (syncModel.getSyncStatus() == DatacenterSyncModel.SyncStatusEnum.SYNCHRONIZING
							&& System.currentTimeMillis() > syncModel.getSyncTime() + EXPIRES_TIME) {
						updateSyncTime(syncModel.getDatacenterUUID());
					}
				}
			}

			return syncModel;
		}
	}

	private DatacenterSyncModel loadSyncInfoFromSQL() throws AbstractException, InterruptedException {
		DatacenterSyncModel syncModel = getSyncInfoFromSQL();
		if(syncModel != null){
			return syncModel;
		}

		ILock datacenterLock = LockFactory.createLock(LAPP_SYNC_LOCK_KEY + userContext.getAccountId());

		try {
			// Non-blocking attempt; if another holder has the lock, null is returned and no row is
			// created.
			boolean isLock = datacenterLock.tryLock();
			if(!isLock){
				return null;
			}
			// 加锁后再查一次，如果其他线程或节点已经创建了datacenter，直接返回，不需要再创建
			syncModel = getSyncInfoFromSQL();
			if(syncModel != null){
				return syncModel;
			}

			try {
				// Joins or starts a transaction; an SQLException marks rollback, and end() always
				// runs.
				tx.beginRequired();
				// 如果还是没有的话，说明是真实的创建，这里默认的状态是正在同步， 后续会由同步线程完成的时候更改
				syncModel = new DatacenterSyncModel();
				syncModel.setDatacenterUUID(UUID.randomUUID().toString());
				syncModel.setSyncStatus(DatacenterSyncModel.SyncStatusEnum.SYNCHRONIZING);
				syncModel.setSyncTime(System.currentTimeMillis());
				// The init flag is set only on rows created here.
				syncModel.setInit(true);
				getLappDao().saveSyncInfo(syncModel);
			}catch (SQLException e){
				tx.markRollback();
				throw new ExecuteSqlException("fail to load datacenter info", e);
			}finally {
				tx.end();
			}

			return syncModel;
		} finally {
			datacenterLock.unlock();
		}
	}

	private DatacenterSyncModel getSyncInfoFromSQL() throws AbstractException {
		try {
			return getLappDao().getSyncInfo();
		} catch (SQLException e) {
			throw new ExecuteSqlException("fail to load datacenter info", e);
		}
	}

	private void updateSyncInfo(DatacenterSyncModel syncModel) throws AbstractException {
		try {
			tx.beginRequired();
			getLappDao().updateSyncInfo(syncModel);
			// The cache is written before the transaction ends, and only when the model is SYNCED.
			setMemCacheIfSynced(syncModel);
		}catch (SQLException e){
			tx.markRollback();
			throw new ExecuteSqlException("fail to update datacenter info", e);
		}finally {
			tx.end();
		}
	}

	private void updateSyncTime(String datacenterUUID) throws AbstractException {
		try {
			tx.beginRequired();
			getLappDao().updateSyncTime(datacenterUUID);
		}catch (SQLException e){
			tx.markRollback();
			throw new ExecuteSqlException("fail to update datacenter sync time", e);
		}finally {
			tx.end();
		}

	}

	private DatacenterSyncModel getFromMemCacheSynced(){
		return SYNCED_MAP.get(userContext.getAccountId());
	}

	private void setMemCacheIfSynced(DatacenterSyncModel syncModel){
		if(syncModel.getSyncStatus() == DatacenterSyncModel.SyncStatusEnum.SYNCED) {
			SYNCED_MAP.put(userContext.getAccountId(), syncModel);
		}
	}

	private Map<String, Object> collectDatacenterInfoMap(DatacenterSyncModel syncModel) throws AbstractException {
		Map<String, Object> result = new HashMap<String, Object>();
		boolean isNeedSync = false;
		if (syncModel != null) {
			result.put("datacenterUUID", syncModel.getDatacenterUUID());
			// Whether a sync is needed comes from the model, and the publish ids are queried only
			// in that case.
			isNeedSync = syncModel.isNeedSync();
			if(isNeedSync){
				result.put("publishIds", this.getAllMobilePublishIds());
			}
		}
		result.put("isNeedSync", isNeedSync);
		return result;
	}

	private List<String> getAllMobilePublishIds() throws AbstractException {
		try {
			return getLappDao().getAllMobilePublishIds();
		}catch (SQLException e){
			throw new ExecuteSqlException("fail to get all mobile publishIds", e);
		}
	}


}
