/*
 * Supplies the published dashboard service with table data sources. Each one is created per table
 * by DataSourceCreatorFactory from the current user context and database executor.
 */
package com.dornemex.abi.newdashboard;

import com.dornemex.abi.common.datasource.DataSourceCreatorFactory;
import com.dornemex.abi.domain.AbstractDomain;

/**
 * 已发布仪表板的服务：表的数据源取自程序的数据源工厂
 */
public class PublishDashboardService extends AbstractPublishDashboardService {

    @Override
    protected AbstractDomain.IDataSourceCreator createDataSourceCreatorByTableId(String tableId) {
        return DataSourceCreatorFactory.getDataSourceCreator(getUserContext(), getDBExecutor(), tableId);
    }
}
