/*
 * Endpoint for designing a theme dashboard. Refresh reloads the model under design, and both app
 * menu calls go to the shared handlers in DsbDesignHooks.
 */
package com.dornemex.abi.dashboard;

import java.util.Map;

/**
 * 主题仪表盘设计的服务入口
 */
public class DashboardDesignService extends AbstractDashboardDesignService {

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
}
