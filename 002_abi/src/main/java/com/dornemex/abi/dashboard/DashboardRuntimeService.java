/*
 * Endpoint for a dashboard at run time, where refresh reloads the published dashboard together
 * with the operation rights.
 */
package com.dornemex.abi.dashboard;

import java.util.Map;

/**
 * 仪表盘运行时的服务入口
 */
public class DashboardRuntimeService extends AbstractRuntimeDashboardService {

    /**
     * 刷新数据：重新取回已发布的模型与操作权限
     */
    @Override
    public byte[] refreshData(Map<String, String> params) {
        return loadPublishedDsbWithOper(params);
    }
}
