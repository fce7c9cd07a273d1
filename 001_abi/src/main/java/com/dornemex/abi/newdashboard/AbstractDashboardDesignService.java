/*
 * Exposes dashboard design operations as request handlers. Each public handler reads string
 * parameters from a map, validates them, and delegates to a lazily built DashboardDesignDomain, or
 * to a ResourceDomain for table names. Each one serializes either its result or any caught
 * exception through ResponseUtil.output into a byte array. The user context, transaction and DB
 * executor are injected by setters and shared by both domain objects; each domain is built from
 * the fields as they are on first use, so the setters must run before the first handler call.
 * Chart requests carry a JSON ReferenceMap whose refType must be CHART.
 */
package com.dornemex.abi.newdashboard;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.newdashboard.domain.DashboardDesignDomain;
import com.dornemex.abi.newdashboard.model.DashboardChartVO;
import com.dornemex.abi.newdashboard.model.DashboardModel;
import com.dornemex.abi.newdashboard.model.ModelJsonDecoder;
import com.dornemex.abi.newdashboard.model.ReferenceMap;
import com.dornemex.abi.newdashboard.model.ReferenceTypeEnum;
import com.dornemex.abi.newdashboard.util.ChartFieldInfoExtractor;
import com.dornemex.abi.resource.domain.ResourceDomain;
import com.dornemex.abi.resource.model.ResourcePO;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.service.AbstractABIDashboardService;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractDashboardDesignService
        extends AbstractABIDashboardService
        implements IUserContextable, IDBAccessable {

    /**
     * Injected collaborators; they are read only when a domain is first built, so later setter
     * calls do not reach an already cached domain.
     */
    private UserContext userContext;
    private ITransactionManagement tx;
    private IDBExecutor dbExecutor;
    private DashboardDesignDomain domain;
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
     * Builds the domain once from the current userContext, tx and dbExecutor and reuses it
     * afterwards; a field that is still null at that moment stays inside the cached instance.
     */
    private DashboardDesignDomain getDashboardDesignDomain() {
        if (domain == null) {
            domain = new DashboardDesignDomain(userContext, tx, dbExecutor);
        }
        return domain;
    }

    /**
     * Same lazy pattern as the design domain, but tx goes in through setTx after construction
     * instead of through the constructor.
     */
    protected ResourceDomain getResourceDomain() {
        if (resourceDomain == null) {
            resourceDomain = new ResourceDomain(userContext, dbExecutor);
            resourceDomain.setTx(tx);
        }
        return resourceDomain;
    }

    /**
     * 获取指定subjectId下的资源列表
     */
    public byte[] loadResourceList(Map<String, String> params) {
        // Both ids are required; the checks throw inside the try, so a missing one becomes an
        // error response rather than an exception to the caller.
        try {
            String subjectId = params.get("subjectId");
            String dsbId = params.get("dsbId");

            if (StringUtils.isEmpty(subjectId)) {
                throw new IllegalArgumentException("subjectId not empty");
            }
            if (StringUtils.isEmpty(dsbId)) {
                throw new IllegalArgumentException("dsbId not empty");
            }

            return ResponseUtil.output(
                    new ResponseSuccessWrap(getDashboardDesignDomain().loadResourceList(subjectId, dsbId))
            );
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 加载仪表板模型设计数据
     * @param params 请求参数
     * @return       Response
     */
    public byte[] loadModel(Map<String, String> params) {
        // Only the dashboard id is needed; the domain returns the full DashboardModel, which is
        // wrapped as the success payload.
        try {
            String dsbId = params.get("dsbId");

            if (StringUtils.isEmpty(dsbId)) {
                throw new IllegalArgumentException("dsbId not empty");
            }

            DashboardModel model = getDashboardDesignDomain().loadModel(dsbId);
            return ResponseUtil.output(
                    new ResponseSuccessWrap(model)
            );
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 保存仪表板模型设计数据
     */
    public byte[] saveModel(Map<String, String> params) {
        try {
            String dsbId = params.get("dsbId");
            String modelJson = params.get("model");

            if (StringUtils.isEmpty(dsbId)) {
                throw new IllegalArgumentException("dsbId not empty");
            }
            if (StringUtils.isEmpty(modelJson)) {
                throw new IllegalArgumentException("model not empty");
            }

            // The raw model JSON is decoded before saving, so a payload that fails to decode stops
            // here and nothing reaches saveModel.
            DashboardModel model = ModelJsonDecoder.decode(modelJson);

            getDashboardDesignDomain().saveModel(dsbId, model);

            // Success carries only Boolean.TRUE; the saved model is not echoed back.
            return ResponseUtil.output(
                    new ResponseSuccessWrap(Boolean.TRUE)
            );
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 加载图表的图模
     */
    public byte[] loadChartModel(Map<String, String> params) {
        try {
            String refJson = params.get("ref");

            if (StringUtils.isEmpty(refJson)) {
                throw new IllegalArgumentException("refJson not empty");
            }

            // Only references whose refType equals the enum name "CHART" are accepted; any other
            // ReferenceTypeEnum name is rejected before the domain is touched.
            ReferenceMap referenceMap = JsonUtil.decodeFromString(refJson, ReferenceMap.class);
            if (!ReferenceTypeEnum.CHART.name().equals(referenceMap.getRefType())) {
                throw new IllegalArgumentException("refType must be CHART");
            }

            ModelBook modelBook = getDashboardDesignDomain().loadChartModel(referenceMap);
            // The model book is nested under the single key "model" rather than returned bare.
            Map<String, Object> result = new HashMap<>();
            result.put("model", modelBook);
            return ResponseUtil.output(
                    new ResponseSuccessWrap(result)
            );
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 复制图表
     */
    public byte[] copyChart(Map<String, String> params) {
        try {
            String dsbId = params.get("dsbId");
            String refJson = params.get("ref");

            // The decoded reference must be of type CHART; dsbId is passed on as read, and the
            // copied chart's view object is returned.
            ReferenceMap referenceMap = JsonUtil.decodeFromString(refJson, ReferenceMap.class);
            if (!ReferenceTypeEnum.CHART.name().equals(referenceMap.getRefType())) {
                throw new IllegalArgumentException("refType must be CHART");
            }

            DashboardChartVO dashboardChartVO = getDashboardDesignDomain().copyChart(dsbId, referenceMap);

            return ResponseUtil.output(
                    new ResponseSuccessWrap(dashboardChartVO)
            );
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取图表的字段信息（指定字段与排序字段）
     */
    public byte[] getChartFieldInfo(Map<String, String> params) {
        try {
            String refJson = params.get("ref");

            if (StringUtils.isEmpty(refJson)) {
                throw new IllegalArgumentException("ref not empty");
            }

            ReferenceMap referenceMap = JsonUtil.decodeFromString(refJson, ReferenceMap.class);
            if (!ReferenceTypeEnum.CHART.name().equals(referenceMap.getRefType())) {
                throw new IllegalArgumentException("refType must be CHART");
            }

            String dsbId = params.get("dsbId");

            ModelBook modelBook = getDashboardDesignDomain().loadChartModel(referenceMap);
            // 返回所属表资源名称
            String tableId = referenceMap.get("tableId");
            String tableResourceName = "";
            if (!StringUtils.isEmpty(tableId)) {
                List<ResourcePO> resources = getResourceDomain().listByIds(Collections.singletonList(tableId));
                if (!CollectionUtils.isEmpty(resources)) {
                    tableResourceName = resources.get(0).getName();
                }
            }

            Meta meta = modelBook.getMeta();
            // Both meta fix calls run before bindMeta so the square model binds to the meta in its
            // adjusted state; moving them after the bind would bind the unadjusted meta.
            meta.fixMetaFieldOwner();
            meta.fixExprAndDependents();
            // A page model that is not a SquareModel throws ClassCastException here, which ends in
            // the error response.
            SquareModel squareModel = (SquareModel) modelBook.getSingleModelPage().getModel();
            squareModel.bindMeta(meta);

            // A LinkedHashMap keeps tableResourceName and tableId first, followed by the
            // extractor's entries in its iteration order; an extractor key with either of these
            // names would replace the value while keeping that position.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("tableResourceName", tableResourceName);
            result.put("tableId", tableId);
            result.putAll(ChartFieldInfoExtractor.extract(squareModel));

            return ResponseUtil.output(
                    new ResponseSuccessWrap(result)
            );
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取表资源id与名称的映射
     */
    protected Map<String, String> getTableResourceNameMap(Set<String> tableIds) throws SQLException, AbstractIntegratedException {
        // Ids with no matching resource are simply absent from the result, e.g. {t1, t2} where
        // only t1 exists gives {t1=name of t1}; if two records share an id, the later one wins.
        List<ResourcePO> resourcePOs = getResourceDomain().listByIds(new ArrayList<>(tableIds));
        Map<String, String> tableNameMap = new HashMap<>(resourcePOs.size());
        for (ResourcePO po : resourcePOs) {
            tableNameMap.put(po.getId(), po.getName());
        }
        return tableNameMap;
    }
}
