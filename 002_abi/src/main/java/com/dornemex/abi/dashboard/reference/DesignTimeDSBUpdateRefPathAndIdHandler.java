/*
 * Rewrites design-time dashboard references between id-based and path-based targets, implementing
 * the update hook nested in AbstractSwitchPathAndIdHandler. Each method loads matching references
 * through DashboardDao, narrowed to one user when userId is not empty, edits their target fields,
 * and saves each row back one at a time.
 */
package com.dornemex.abi.dashboard.reference;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.AbstractSwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.dashboard.dao.DashboardDao;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.List;

public class DesignTimeDSBUpdateRefPathAndIdHandler implements
		AbstractSwitchPathAndIdHandler.IUpdateRefPathAndIdHandler {
	private DashboardDao dashboardDao;
	private UserContext userContext;
	private ITransactionManagement tx;
	private IDBExecutor dbExecutor;
	
	public DesignTimeDSBUpdateRefPathAndIdHandler(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor){
		this.userContext = userContext;
		this.tx = tx;
		this.dbExecutor = dbExecutor;
	}
	
	private DashboardDao getDashboardDao() {
		if (dashboardDao == null) {
			dashboardDao = new DashboardDao(dbExecutor);
		}
		return dashboardDao;
	}

	/**
	 * Loads references that point at refPath and whose type matches the LIKE pattern of the type
	 * name plus "%". For example, a type named ABC gives ABC%, which also matches longer names
	 * with that prefix. Each match is pointed at refId and its full path is cleared.
	 */
	public void updateRefPathToId(RefTypeEnum refType, String refPath,
			String refId, String userId) throws AbstractIntegratedException,
			SQLException {
		String likeCondition = refType.name() + "%";
		List<ReferenceMap> refMapList = null;
		// An empty userId searches with no user filter.
		if (StringUtils.isEmpty(userId)) {
			refMapList = this.getDashboardDao().loadRefListByFullPath(refPath, likeCondition);
		} else {
			refMapList = this.getDashboardDao().loadRefListByFullPath(refPath, likeCondition, userId);
		}
		for (ReferenceMap map : refMapList) {
			map.setRefToId(refId);
			map.setRefToFullPath(null);
			this.getDashboardDao().updateRef(map);
		}
	}

	/**
	 * The reverse of updateRefPathToId: references that target refToId get refPath as their
	 * target. Unlike that method, this one passes the bare type name with no "%" appended.
	 */
	public void updateRefIdToPath(RefTypeEnum refType, String refPath,
			String refToId, String userId) throws AbstractIntegratedException,
			SQLException {
		List<ReferenceMap> refMapList = null;
		// Search based on the ID
		if (StringUtils.isEmpty(userId)) {
			refMapList = this.getDashboardDao().loadRefListByRefToId(
					refToId, refType.name());
		} else {
			refMapList = this.getDashboardDao().loadRefListByRefToId(
					refToId, refType.name(), userId);
		}
		// Note the refMap here is all of the design mode references found through the DAO
		for (int i = 0; i < refMapList.size(); i++) {
			ReferenceMap ref = refMapList.get(i);
			// The id is set to a single space rather than null.
			ref.setRefToId(" ");
			ref.setRefToFullPath(refPath);
			this.getDashboardDao().updateRef(ref);
		}
	}

	

}
