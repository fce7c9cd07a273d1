/*
 * Base for dashboard reference handlers, adding a transaction handle, a reference type and lazily
 * built DAOs and domain objects on top of the publish data helpers. It also fixes the order in
 * which a new reference is assembled. createReference asks the subclass for the ReferenceMap and
 * then lets it add its own content. It then adds the design-time source path and preset flag
 * through IRefHandler methods that subclasses supply.
 */
package com.dornemex.abi.dashboard.reference;

import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.dashboard.dao.DashboardDao;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.IThemeGroupDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.dao.impl.ThemeGroupDaoImpl;
import com.dornemex.abi.manage.domain.ThemeDomain;
import com.dornemex.abi.publish.dao.DashboardPublishDao;
import com.dornemex.abi.publish.target.dsbtimingpush.dao.DsbTimingPushDao;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractRefHandler extends AbstractPublishPrepareDataHandler
		implements IRefHandler {

	protected ITransactionManagement tx;
	
	private DashboardDao dashboardDao;
	
	protected RefTypeEnum refType;

	/** Publishing dao */
	private DashboardPublishDao dashboardPublishDao;

	private IThemeDao iThemeDao;

	private ThemeDomain themeDomain;

	private IThemeGroupDao iThemeGroupDao;

	private DsbTimingPushDao dsbTimingPushDao;

	
	public ITransactionManagement getTx() {
		return tx;
	}

	public void setTx(ITransactionManagement tx) {
		this.tx = tx;
	}

	protected void setRefType(RefTypeEnum refType) {
		this.refType = refType;
	}
	
	protected DashboardDao getDashboardDao() {
		if (dashboardDao == null) {
			dashboardDao = new DashboardDao(dbExecutor);
		}
		return dashboardDao;
	}
	
	protected DashboardPublishDao getDashboardPublishDao() {
		if (dashboardPublishDao == null) {
			dashboardPublishDao = new DashboardPublishDao(dbExecutor);
		}
		return dashboardPublishDao;
	}
	
	protected IThemeDao getThemeDao() {
		if (iThemeDao == null) {
			iThemeDao = new ThemeDaoImpl(dbExecutor);
		}
		return iThemeDao;
	}
	
	/**
	 * Captures userContext and dbExecutor as they stand on the first call, so both setters must
	 * run before it.
	 */
	protected ThemeDomain getThemeDomain() {
		if (themeDomain == null) {
			themeDomain = new ThemeDomain(userContext, dbExecutor);
		}
		return themeDomain;
	}
	
	protected IThemeGroupDao getThemeGroupDao() {
		if (iThemeGroupDao == null) {
			iThemeGroupDao = new ThemeGroupDaoImpl(dbExecutor);
		}
		return iThemeGroupDao;
	}
	
	protected DsbTimingPushDao getDsbTimingPushDao() {
		if (dsbTimingPushDao == null) {
			dsbTimingPushDao = new DsbTimingPushDao(dbExecutor);
		}
		return dsbTimingPushDao;
	}


	/**
	 * Returns a map whose "ref" entry is the new ReferenceMap; an AbstractException from either
	 * subclass hook propagates to the caller.
	 */
	@Override
	public Map<String, Object> createReference(Map<String, String> elements)
			throws AbstractException {
		Map<String, Object> map = new HashMap<String, Object>();
		
		String refToId = elements.get("refToId");
		ReferenceMap ref = createRefMap(refToId);
		map.put("ref", ref);
		addRefContent(elements, map);
		
		// This runs after addRefContent, so that hook never sees these two entries. A SQLException
		// is only logged and the map is still returned, missing the path and flag, or only the
		// flag if isRefPreset fails.
		try{
			String widgetSourcePath=loadRefFullPath(ref, userContext.getUserId());
			ref.put("widgetSourcePath", widgetSourcePath);
			// Stored as the text "true" or "false".
			ref.put("isPreset", String.valueOf(isRefPreset(refToId)));
		}catch(SQLException e){
			LogUtil.error("load widget source path error",e);
		}
		return map;
	}
	
	/**
	 * Builds the reference definition for the target id taken from the "refToId" element.
	 */
	public abstract ReferenceMap createRefMap(String refToId) throws AbstractException;
	/**
	 * Adds type-specific entries to the result map, after "ref" has already been put.
	 */
	public abstract void addRefContent(Map<String, String> elements, Map<String, Object> map) throws AbstractException;
	
}
