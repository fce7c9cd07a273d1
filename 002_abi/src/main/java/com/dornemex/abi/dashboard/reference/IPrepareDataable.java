/*
 * Contract for references that prepare data before display: a tag is derived from the parent tag
 * and uid, and a context built from the dashboard path, user flags and progress model is handed to
 * the matching prepare handler.
 */
package com.dornemex.abi.dashboard.reference;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.preparedata.cache.ProgressModel;
import com.dornemex.abi.preparedata.handler.AbstractPrepareDataHandler;
import com.dornemex.abi.preparedata.preparedatacontext.IPrepareDataContext;

import java.sql.SQLException;

public interface IPrepareDataable {

	public String getPrepareDataTag(String parentTag, String uid)
			throws AbstractIntegratedException, SQLException;
	
	public IPrepareDataContext getDataPrepareContext(String fullDsbPath, String userId, boolean isGuest, boolean awUser, ProgressModel progressModel);
	
	@SuppressWarnings("rawtypes")
	public AbstractPrepareDataHandler getDataPrepareHandler(IPrepareDataContext ctx);

}
