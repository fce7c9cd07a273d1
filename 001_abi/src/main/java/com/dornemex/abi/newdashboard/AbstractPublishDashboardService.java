/*
 * Serves a published dashboard: its handlers take a publish record id instead of a dashboard id
 * and validate it. They then ask a lazily built PublishDashboardDomain for the model or the
 * record's metadata, turning results and caught exceptions into response bytes with
 * ResponseUtil.output. The injected user context, transaction and DB executor are captured when
 * the domain or the ResourceDomain is first created, so they must be set before the first call. A
 * helper maps table resource ids to names for subclasses.
 */
package com.dornemex.abi.newdashboard;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.newdashboard.domain.PublishDashboardDomain;
import com.dornemex.abi.newdashboard.model.DashboardModel;
import com.dornemex.abi.newpublish.model.PublishRecordVO;
import com.dornemex.abi.resource.domain.ResourceDomain;
import com.dornemex.abi.resource.model.ResourcePO;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.service.AbstractABIDashboardService;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 仪表板发布后的服务类
 */
public abstract class AbstractPublishDashboardService
        extends AbstractABIDashboardService
        implements IUserContextable, IDBAccessable {

    /**
     * Fields captured by the lazy getters on first use; setting them afterwards leaves an existing
     * domain unchanged.
     */
    private UserContext userContext;
    private ITransactionManagement tx;
    private IDBExecutor dbExecutor;
    private PublishDashboardDomain domain;
    private ResourceDomain resourceDomain;

    protected UserContext getUserContext() {
        return userContext;
    }

    protected IDBExecutor getDBExecutor() {
        return dbExecutor;
    }

    @Override
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    @Override
    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    @Override
    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * Creates the publish domain once; every later call reuses that instance regardless of field
     * changes.
     */
    private PublishDashboardDomain getDomain() {
        if (domain == null) {
            domain = new PublishDashboardDomain(userContext, tx, dbExecutor);
        }
        return domain;
    }

    protected ResourceDomain getResourceDomain() {
        if (resourceDomain == null) {
            resourceDomain = new ResourceDomain(userContext, dbExecutor);
            resourceDomain.setTx(tx);
        }
        return resourceDomain;
    }

    /**
     * 加载仪表板模型设计数据（发布后）
     * @param params 请求参数
     *               - publishRecordId: 发布记录ID
     */
    public byte[] loadModel(Map<String, String> params) {
        // A publish record id, not a dashboard id, selects which model the domain loads.
        try {
            String publishRecordId = params.get("publishRecordId");

            if (StringUtils.isEmpty(publishRecordId)) {
                throw new IllegalArgumentException("publishRecordId not empty");
            }

            DashboardModel model = getDomain().loadModel(publishRecordId);
            return ResponseUtil.output(
                    new ResponseSuccessWrap(model)
            );
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取仪表板发布信息
     * 返回仪表板名称、发布者、发布时间等信息
     * @param params 请求参数
     *               - publishRecordId: 发布记录ID
     */
    public byte[] getDashboardPublishInfo(Map<String, String> params) {
        try {
            String publishRecordId = params.get("publishRecordId");

            if (StringUtils.isEmpty(publishRecordId)) {
                throw new IllegalArgumentException("publishRecordId not empty");
            }

            // 获取发布信息
            PublishRecordVO record = getDomain().getPublishRecordInfo(publishRecordId);

            // Only three fields of the record are copied out, under the keys name, publisher and
            // publishTime; the time uses the record's formatted form, and the HashMap gives no key
            // order.
            Map<String, String> info = new HashMap<>();
            // 仪表板名称
            info.put("name", record.getName());
            // 发布者
            info.put("publisher", record.getPublisher());
            // 发布时间
            info.put("publishTime", record.getFormattedCreateTime());

            return ResponseUtil.output(
                    new ResponseSuccessWrap(info)
            );
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取表资源id与名称的映射
     */
    protected Map<String, String> getTableResourceNameMap(Set<String> tableIds) throws SQLException, AbstractIntegratedException {
        // Same mapping as in the design service: ids without a resource are left out, e.g. {t1,
        // t9} with only t1 stored yields {t1=its name}, and a repeated id keeps the last name.
        List<ResourcePO> resourcePOs = getResourceDomain().listByIds(new ArrayList<>(tableIds));
        Map<String, String> tableNameMap = new HashMap<>(resourcePOs.size());
        for (ResourcePO po : resourcePOs) {
            tableNameMap.put(po.getId(), po.getName());
        }
        return tableNameMap;
    }
}
