/*
 * Tracks the sync state of one data center: its UUID, a synchronizing or synced status, a sync
 * time in milliseconds and an init flag. The nested enum converts status to and from stored string
 * codes, and isNeedSync combines all three to decide whether to sync again.
 */
package com.dornemex.abi.publish.target.lapp.model;

import com.dornemex.abi.util.LogUtil;

public class DatacenterSyncModel implements Cloneable{
	public enum SyncStatusEnum {
		SYNCHRONIZING("1"),
		SYNCED("2");
		private String id;
		private SyncStatusEnum(String id) {
			this.id=id;
		}
		public String toPersistance(){
			return id;
		}
		/**
		 * Matches codes exactly, so null or an unknown code returns null.
		 */
		public static SyncStatusEnum fromPersistance(String id){
			for(SyncStatusEnum syncStatusEnum: SyncStatusEnum.values()){
				if(syncStatusEnum.toPersistance().equals(id)){
					return syncStatusEnum;
				}
			}
			return null;
		}
	}
	private String datacenterUUID;
	private SyncStatusEnum syncStatus;
	private long syncTime;
	private boolean isInit = false;
	public String getDatacenterUUID() {
		return datacenterUUID;
	}
	public void setDatacenterUUID(String datacenerUUID) {
		this.datacenterUUID = datacenerUUID;
	}
	public SyncStatusEnum getSyncStatus() {
		return syncStatus;
	}
	public void setSyncStatus(SyncStatusEnum syncStatus) {
		this.syncStatus = syncStatus;
	}
	public long getSyncTime() {
		return syncTime;
	}
	public void setSyncTime(long syncTime) {
		this.syncTime = syncTime;
	}
	
	public boolean isInit() {
        return isInit;
    }
    
    public void setInit(boolean isInit) {
        this.isInit = isInit;
    }
    
    /**
     * With SYNCHRONIZING and syncTime 1,000,000, this turns true once the clock passes 1,300,000
     * ms, or at once if isInit is set; SYNCED or null status always gives false.
     */
    public boolean isNeedSync() {
		// 处于同步中的，并且超过5分钟或 isInit 为 true 时需要同步
		if(syncStatus == SyncStatusEnum.SYNCHRONIZING && (System.currentTimeMillis() > syncTime + 5 * 60 * 1000L || isInit)) {
			return true;
		}
		return false;
	}
	
	@Override
	public DatacenterSyncModel clone() {
		DatacenterSyncModel syncModel = null;
		try {
		    syncModel = (DatacenterSyncModel)super.clone();
		} catch (CloneNotSupportedException e) {
		    LogUtil.error("syncModel clone error",e);
		}
		return syncModel;
	} 
	
}
