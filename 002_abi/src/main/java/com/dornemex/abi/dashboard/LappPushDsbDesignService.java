/*
 * Design endpoint for light-app push dashboards, where the copy id in dashboardUniqueId is a
 * light-app push config id. sourceDsbId resolves that config to its tag id, which names the source
 * dashboard. Sync actions mark the copy as TIMED_PUSH, and almost every operation is delegated to
 * DsbDesignHooks.
 */
package com.dornemex.abi.dashboard;

import com.dornemex.abi.collaboration.access.CheckSpacePermit;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;

import java.util.Map;

/**
 * 轻应用推送仪表盘设计的服务入口；来源仪表盘是推送配置的主题
 */
public class LappPushDsbDesignService extends AbstractLappPushDsbDesignService {

    private String sourceDsbId(String configId) throws Exception {
        // Serves as the Source for both syncing back and the lock check: the config's tag id gives
        // the source dashboard id.
        return getLappDomain().checkLappConfigExist(configId).getTagId();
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
    @CheckSpacePermit(type = SpaceResourceEnum.LAPP_PUSH, pattern = "dashboardUniqueId")
    public byte[] syncModelToDsbSource(Map<String, String> params) {
        return DsbDesignHooks.syncModelToDsbSource(getDashboardDesignDomain(), params, DsbDesignHooks.TIMED_PUSH, this::sourceDsbId);
    }

    @Override
    @CheckSpacePermit
    @CheckSpacePermit(type = SpaceResourceEnum.LAPP_PUSH, pattern = "dashboardUniqueId")
    public byte[] syncModelToNewDsb(Map<String, String> params) {
        return DsbDesignHooks.syncModelToNewDsb(this, getDashboardDesignDomain(), params, DsbDesignHooks.TIMED_PUSH);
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
    public byte[] checkLappConfigExist(Map<String, String> params) {
        try {
            // Answers true when the configId parameter resolves to a light-app config, and false
            // when the lookup returns null.
            return ResponseUtil.output(new ResponseSuccessWrap(getLappDomain().checkLappConfigExist(params.get("configId")) != null));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
}
