/*
 * Supplies the dashboard design service with table data sources. Each one is obtained per table
 * from DataSourceCreatorFactory, using the current user context and database executor.
 */
package com.dornemex.abi.newdashboard;

import com.dornemex.abi.common.datasource.DataSourceCreatorFactory;
import com.dornemex.abi.domain.AbstractDomain;

/**
 * 仪表板设计服务：表的数据源取自程序的数据源工厂
 */
public class DashboardDesignService extends AbstractDashboardDesignService {

    @Override
    protected AbstractDomain.IDataSourceCreator createDataSourceCreatorByTableId(String tableId) {
        return DataSourceCreatorFactory.getDataSourceCreator(getUserContext(), getDBExecutor(), tableId);
    }
}
