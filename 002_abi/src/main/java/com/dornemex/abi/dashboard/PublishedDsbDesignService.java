/*
 * Design endpoint for published dashboard copies, where the copy id in dashboardUniqueId is a
 * publish id. sourceDsbId resolves the publish record to its tag id, which names the source
 * dashboard. Sync actions mark the copy as PUBLISHED, and almost every operation is delegated to
 * DsbDesignHooks.
 */
package com.dornemex.abi.dashboard;

import com.dornemex.abi.collaboration.access.CheckSpacePermit;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;

import java.util.Map;

/**
 * 已发布仪表盘（发布副本）设计的服务入口；来源仪表盘是发布的主题
 */
public class PublishedDsbDesignService extends AbstractPublishedDsbDesignService {

    private String sourceDsbId(String publishId) throws Exception {
        // Serves as the Source for both syncing back and the lock check: the publish record's tag
        // id gives the source dashboard id.
        return getCommonPublishDomain().checkPublishExist(publishId).getTagId();
    }

    /**
     * 刷新数据：重新取回设计中的模型
     */
    @Override
    public byte[] refreshData(Map<String, String> params) {
        return loadModel(params);
    }

    @Override
    public byte[] loadAppMenuTree(Map<String, String> params) {
        return DsbDesignHooks.loadAppMenuTree(this);
    }

    @Override
    public byte[] loadAppmenuPublish(Map<String, String> params) {
        return DsbDesignHooks.loadAppmenuPublish(this, params);
    }

    @Override
    @CheckSpacePermit(type = SpaceResourceEnum.PUBLISH, pattern = "dashboardUniqueId")
    public byte[] syncModelToDsbSource(Map<String, String> params) {
        return DsbDesignHooks.syncModelToDsbSource(getDashboardDesignDomain(), params, DsbDesignHooks.PUBLISHED, this::sourceDsbId);
    }

    @Override
    @CheckSpacePermit
    @CheckSpacePermit(type = SpaceResourceEnum.PUBLISH, pattern = "dashboardUniqueId")
    public byte[] syncModelToNewDsb(Map<String, String> params) {
        return DsbDesignHooks.syncModelToNewDsb(this, getDashboardDesignDomain(), params, DsbDesignHooks.PUBLISHED);
    }

    @Override
    @CheckSpacePermit
    public byte[] listUnpresetThemeGroup(Map<String, String> params) {
        return DsbDesignHooks.listUnpresetThemeGroup(this, params);
    }

    @Override
    public byte[] checkResourceLockStatus(Map<String, String> params) {
        return DsbDesignHooks.checkResourceLockStatus(this, params, this::sourceDsbId);
    }

    @Override
    public byte[] checkPublishExist(Map<String, String> params) {
        try {
            // Answers true when the publishId parameter resolves to a publish record, and false
            // when the lookup returns null.
            return ResponseUtil.output(new ResponseSuccessWrap(getCommonPublishDomain().checkPublishExist(params.get("publishId")) != null));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
}
