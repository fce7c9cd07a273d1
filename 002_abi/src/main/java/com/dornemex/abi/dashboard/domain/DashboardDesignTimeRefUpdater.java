/*
 * Updates dashboard reference rows for one reference type when an outside resource changes: rows
 * found by full path get a new target id, and rows pointing at an id get a new full path. Each
 * method loads the matching row ids through a lazily built DashboardDao, then updates them one by
 * one. Database and integrated-exception failures are logged rather than thrown, so rows updated
 * before the failure stay updated and the caller is not told.
 */
package com.dornemex.abi.dashboard.domain;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.OutsideRefUpdater;
import com.dornemex.abi.dashboard.dao.DashboardDao;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;
import java.util.List;

public class DashboardDesignTimeRefUpdater extends OutsideRefUpdater {

    private static final String UPDATE_DSB_MAP_REFTOID_ERROR = "update dsb map RefToId error";
    private DashboardDao dashboardDao;

    public DashboardDesignTimeRefUpdater(IDBExecutor dbExecutor, String refType) {
        super(dbExecutor, refType);
    }

    private DashboardDao getDashboardDao() {
        if (dashboardDao == null) {
            dashboardDao = new DashboardDao(dbExecutor);
        }
        return dashboardDao;
    }

    @Override
    public void updateRefToIdByFullPath(String refToId, String fullPath) {
        try {
            List<String> dsbOutSideRefList = this.getDashboardDao().loadRefListByFullPathWidthoutUserId(
                    fullPath,refType);
            for (int i = 0; i < dsbOutSideRefList.size(); i++) {
                String fId = dsbOutSideRefList.get(i);
                this.getDashboardDao().updateRefToIdByRefId(fId, refToId);
            }
        } catch (AbstractIntegratedException e) {
            LogUtil.error(UPDATE_DSB_MAP_REFTOID_ERROR, e);
        } catch (SQLException e) {
            LogUtil.error(UPDATE_DSB_MAP_REFTOID_ERROR, e);
        }
    }

    @Override
    public void updateFullPathByRefToId(String mapId, String fullPath) {
        try {
            List<String> dsbOutSideRefList = this.getDashboardDao().loadRefListByRefToIdAndRefType(
                    mapId,refType);
            for (int i = 0; i < dsbOutSideRefList.size(); i++) {
                String fId = dsbOutSideRefList.get(i);
                this.getDashboardDao().updateRefFullPathByRefId(fId, fullPath);
            }
        } catch (AbstractIntegratedException e) {
            LogUtil.error(UPDATE_DSB_MAP_REFTOID_ERROR, e);
        } catch (SQLException e) {
            LogUtil.error(UPDATE_DSB_MAP_REFTOID_ERROR, e);
        }
    }
}
