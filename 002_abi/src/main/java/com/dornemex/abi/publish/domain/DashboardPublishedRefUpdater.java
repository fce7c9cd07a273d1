/*
 * Keeps published-dashboard reference rows in step when a referenced resource is re-linked or
 * moved, acting as an OutsideRefUpdater for the single refType given at construction. Each update
 * method first loads matching reference ids through DashboardPublishDao, filtered by that refType.
 * It then updates those rows one at a time. Failures are logged and swallowed, so neither method
 * ever throws to its caller.
 */
package com.dornemex.abi.publish.domain;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.OutsideRefUpdater;
import com.dornemex.abi.publish.dao.DashboardPublishDao;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;
import java.util.List;

public class DashboardPublishedRefUpdater extends OutsideRefUpdater {

    private static final String UPDATE_PUBLISH_DSB_MAP_REFTOID_ERROR = "update publish dsb map RefToId error";
    private DashboardPublishDao dashboardPublishDao;

    public DashboardPublishedRefUpdater(IDBExecutor dbExecutor, String refType) {
        super(dbExecutor, refType);
    }

    /**
     * Creates the DAO on first use and reuses it after that, sharing the inherited dbExecutor.
     */
    private DashboardPublishDao getDashboardPublishDao() {
        if (dashboardPublishDao == null) {
            dashboardPublishDao = new DashboardPublishDao(dbExecutor);
        }
        return dashboardPublishDao;
    }

    @Override
    public void updateRefToIdByFullPath(String refToId, String fullPath) {
        try {
            // The lookup goes by full path and refType only; no user id is passed to the query.
            List<String> dsbPublishOutSideRefList = getDashboardPublishDao().loadRefListByFullPathWidthoutUserId(fullPath, refType);
            for (int i = 0; i < dsbPublishOutSideRefList.size(); i++) {
                String fId = dsbPublishOutSideRefList.get(i);
                getDashboardPublishDao().updateRefToIdByRefId(fId, refToId);
            }
        } catch (AbstractIntegratedException e) {
            LogUtil.error(UPDATE_PUBLISH_DSB_MAP_REFTOID_ERROR, e);
        } catch (SQLException e) {
            LogUtil.error(UPDATE_PUBLISH_DSB_MAP_REFTOID_ERROR, e);
        }
    }

    @Override
    public void updateFullPathByRefToId(String refToId, String fullPath) {
        try {
            // Works in the reverse direction: it finds the rows already pointing at refToId and
            // rewrites their stored full path.
            List<String> dsbPublishOutSideRefList = getDashboardPublishDao().loadRefListByRefToIdAndRefType(refToId, refType);
            for (int i = 0; i < dsbPublishOutSideRefList.size(); i++) {
                String fId = dsbPublishOutSideRefList.get(i);
                getDashboardPublishDao().updateRefFullPathByRefId(fId, fullPath);
            }
        } catch (AbstractIntegratedException e) {
            LogUtil.error(UPDATE_PUBLISH_DSB_MAP_REFTOID_ERROR, e);
        } catch (SQLException e) {
            LogUtil.error(UPDATE_PUBLISH_DSB_MAP_REFTOID_ERROR, e);
        }
    }


}
