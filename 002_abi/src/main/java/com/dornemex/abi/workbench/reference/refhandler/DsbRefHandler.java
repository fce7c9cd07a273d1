/*
 * Saves workbench references by replacing any stored reference with the same uid, and gives this
 * kind of reference no workbench data sources.
 */
package com.dornemex.abi.workbench.reference.refhandler;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.workbench.model.ReferenceMap;
import com.dornemex.abi.workbench.model.gpt.WorkbenchDataSource;
import com.dornemex.abi.workbench.reference.AbstractRefHandler;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class DsbRefHandler extends AbstractRefHandler{

    public DsbRefHandler(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
		super(userContext, dbExecutor, tx);
	}

	@Override
    public void saveOrUpdateReference(String workbenchId, ReferenceMap refMap)throws AbstractException, SQLException {
        // The existing row for this workbench and reference uid is deleted first, so a repeated
        // save replaces the stored reference instead of adding another one.
        getWorkbenchReferenceDao().deleteWorkbenchRef(workbenchId, refMap.getUid());
        getWorkbenchReferenceDao().saveRefInfo(workbenchId,refMap);
	}

	@Override
	public List<WorkbenchDataSource> getDataSource(String workbenchId,
			ReferenceMap referenceMap) {
		// This reference type never contributes a data source, whatever the reference map holds.
		return Collections.emptyList();
	}


	
}
