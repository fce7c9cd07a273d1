/*
 * Published-side counterpart of the design-time handler, rewriting published references through
 * DashboardPublishDao between id-based and path-based targets. Both methods match reference types
 * with the type name plus "%" as a LIKE pattern. They narrow the search to one user when userId is
 * not empty and save each edited row back one at a time.
 */
package com.dornemex.abi.dashboard.reference;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.AbstractSwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.publish.dao.DashboardPublishDao;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.List;

public class RunTimeDSBUpdateRefPathAndIdHandler implements
		AbstractSwitchPathAndIdHandler.IUpdateRefPathAndIdHandler {
	private DashboardPublishDao dashboardPublishDao;
	private UserContext userContext;
	private ITransactionManagement tx;
	private IDBExecutor dbExecutor;

	public RunTimeDSBUpdateRefPathAndIdHandler(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor){
		this.userContext = userContext;
		this.tx = tx;
		this.dbExecutor = dbExecutor;
	}
	
	/**
	 * Built once from the executor given to the constructor and reused afterwards.
	 */
	private DashboardPublishDao getDashboardPublishDao() {
		if (dashboardPublishDao == null) {
			dashboardPublishDao = new DashboardPublishDao(dbExecutor);
		}
		return dashboardPublishDao;
	}

	/**
	 * Points every published reference that targets refToId at refPath instead, setting its id to
	 * a single space rather than null.
	 */
	public void updateRefIdToPath(RefTypeEnum refType, String refPath,
			String refToId, String userId) throws AbstractIntegratedException,
			SQLException {
		String likeCondition = refType.name() + "%";
		List<ReferenceMap> pubRefMapList = null;
		if (StringUtils.isEmpty(userId)) {
			pubRefMapList = this.getDashboardPublishDao().loadRefListByRefToId(
					refToId, likeCondition);
		} else {
			pubRefMapList = this.getDashboardPublishDao().loadRefListByRefToId(
					refToId, likeCondition, userId);
		}

		// An empty result leaves everything unchanged; rows are saved one at a time in list order.
		for (int i = 0; i < pubRefMapList.size(); i++) {
			ReferenceMap pubRef = pubRefMapList.get(i);
			pubRef.setRefToId(" ");
			pubRef.setRefToFullPath(refPath);
			this.getDashboardPublishDao().updateRef(pubRef);
		}
	}

	/**
	 * Points every published reference at refPath whose type matches the pattern at refId and
	 * clears its full path. For example, a type named ABC matches ABC and any longer name that
	 * starts with it.
	 */
	public void updateRefPathToId(RefTypeEnum refType, String refPath,
			String refId, String userId) throws AbstractIntegratedException,
			SQLException {
		String likeCondition = refType.name() + "%";
		List<ReferenceMap> pubRefMapList = null;
		if (StringUtils.isEmpty(userId)) {
			pubRefMapList = this.getDashboardPublishDao().loadRefListByFullPath(
					refPath, likeCondition);
		} else {
			pubRefMapList = this.getDashboardPublishDao().loadRefListByFullPath(
					refPath, likeCondition, userId);
		}
		
		for (ReferenceMap pubMap : pubRefMapList) {
			pubMap.setRefToId(refId);
			pubMap.setRefToFullPath(null);
			this.getDashboardPublishDao().updateRef(pubMap);
		}
	}

}
