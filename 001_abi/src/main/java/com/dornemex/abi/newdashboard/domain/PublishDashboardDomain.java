/*
 * Serves published dashboards looked up by publish record ID; each public method runs
 * checkAccessPermission on the record before it reads anything. loadModel maps the record ID to a
 * publish ID, loads the dashboard model stored under that publish ID through the content DAO, and
 * fills the charts' table IDs. getPublishRecordInfo returns the record's basic details.
 * Collaborators are created on first use and share the constructor's user context, transaction
 * manager and executor.
 */
package com.dornemex.abi.newdashboard.domain;

import com.dornemex.abi.chart.domain.ChartDomain;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.newdashboard.dao.DashboardContentDao;
import com.dornemex.abi.newdashboard.model.DashboardModel;
import com.dornemex.abi.newpublish.domain.PublishRecordDomain;
import com.dornemex.abi.newpublish.exception.PublishRecordManagementException;
import com.dornemex.abi.newpublish.model.PublishRecordVO;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;

/**
 * 发布仪表板服务。
 */
public class PublishDashboardDomain extends AbstractDashboardCDomain {
    private UserContext userContext;
    private ITransactionManagement tx;
    private DashboardContentDao dashboardContentDao;
    private ChartDomain chartDomain;
    private PublishRecordDomain publishRecordDomain;

    /**
     * 构造函数。
     *
     * @param userContext 用户上下文
     * @param tx          事务管理器
     * @param dbExecutor  数据库执行器
     */
    public PublishDashboardDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor) {
        super(dbExecutor);
        this.userContext = userContext;
        this.tx = tx;
    }

    /**
     * 获取 DashboardContentDao 实例。
     *
     * @return DashboardContentDao 实例
     */
    private DashboardContentDao getDashboardContentDao() {
        if (dashboardContentDao == null) {
            dashboardContentDao = new DashboardContentDao(dbExecutor);
        }
        return dashboardContentDao;
    }

    /**
     * 获取 ChartDomain 实例。
     *
     * @return ChartDomain 实例
     */
    private ChartDomain getChartDomain() {
        if (chartDomain == null) {
            chartDomain = new ChartDomain(tx, dbExecutor, userContext);
        }
        return chartDomain;
    }

    /**
     * 获取 PublishRecordDomain 实例。
     *
     * @return PublishRecordDomain 实例
     */
    private PublishRecordDomain getPublishRecordDomain() {
        if (publishRecordDomain == null) {
            // PublishRecordDomain takes the executor before the transaction manager, an argument
            // order different from ChartDomain's constructor.
            publishRecordDomain = new PublishRecordDomain(userContext, dbExecutor, tx);
        }
        return publishRecordDomain;
    }

    /**
     * 加载发布记录对应的仪表板模型。
     *
     * @param publishRecordId 发布记录 ID
     * @return DashboardModel
     */
    public DashboardModel loadModel(String publishRecordId) throws AbstractIntegratedException, SQLException, PublishRecordManagementException {
        // 1. 校验访问权限
        getPublishRecordDomain().checkAccessPermission(publishRecordId);

        // 2. 获取发布记录对应的发布 ID
        String publishId = getPublishRecordDomain().queryPublishIdByRecordId(publishRecordId);
        // The model is stored under the publish ID, not the record ID, so this lookup must succeed
        // first. A null or empty publish ID raises IllegalArgumentException instead of returning
        // null.
        if (StringUtils.isEmpty(publishId)) {
            throw new IllegalArgumentException("publish record not found: " + publishRecordId);
        }

        // 3. 加载 DashboardModel 数据
        DashboardModel model = getDashboardContentDao().loadModel(publishId);
        // A publish ID with no stored model returns null without running fillChartTableId. Callers
        // must therefore handle both an exception and a null result.
        if (model == null) {
            return null;
        }
        fillChartTableId(model);
        return model;
    }

    /**
     * 获取发布记录基本信息。
     *
     * @param publishRecordId 发布记录 ID
     * @return PublishRecordVO
     */
    public PublishRecordVO getPublishRecordInfo(String publishRecordId) throws AbstractIntegratedException, SQLException, PublishRecordManagementException {
        // 1. 校验访问权限
        getPublishRecordDomain().checkAccessPermission(publishRecordId);

        // 2. 加载发布记录基本信息
        PublishRecordVO record = getPublishRecordDomain().getPublishRecordBasicInfo(publishRecordId);
        // A missing record raises IllegalArgumentException with the same message format as
        // loadModel, rather than returning null.
        if (record == null) {
            throw new IllegalArgumentException("publish record not found: " + publishRecordId);
        }
        return record;
    }
}
