/*
 * Holds the inputs for preparing data for a component that belongs to a dashboard: whether the
 * dashboard is published, its unique id and its reference map. When live preparation hands the
 * work to a nested prepare-data context, that context is stored here, so errors raised in the
 * nested preparation are reported through this context.
 */
package com.dornemex.abi.preparedata.handler.dsbref;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.preparedata.preparedatacontext.AbstractPrepareDataContext;
import com.dornemex.abi.preparedata.preparedatacontext.IPrepareDataContext;

/**
 * 描述：数据准备组件与看板的关联上下文
 */
public class DsbRefPrepareDataContext extends AbstractPrepareDataContext {

    /**
     * 是否已发布
     */
    private boolean isPublished;
    /**
     * 看板的关键字
     */
    private String dashboardUniqueId;
    /**
     * 看板对象关联图
     */
    private ReferenceMap referenceMap;
    /**
     * 与之关联的数据上下文
     */
    private IPrepareDataContext relatedPrepareDataContext;
    
    public boolean isPublished() {
        return isPublished;
    }

    public void setPublished(boolean isPublished) {
        this.isPublished = isPublished;
    }

    public String getDashboardUniqueId() {
        return dashboardUniqueId;
    }

    public void setDashboardUniqueId(String dashboardUniqueId) {
        this.dashboardUniqueId = dashboardUniqueId;
    }

    public ReferenceMap getReferenceMap() {
        return referenceMap;
    }

    public void setReferenceMap(ReferenceMap referenceMap) {
        this.referenceMap = referenceMap;
    }

    public void setRelatedPrepareDataContext(IPrepareDataContext relatedPrepareDataContext) {
        this.relatedPrepareDataContext = relatedPrepareDataContext;
    }

    /**
     * Reports no error of its own and forwards the nested context's exception instead. It returns
     * null until a related context has been set, for example when no nested preparation ran.
     */
    @Override
    public AbstractException getException() {
        if (relatedPrepareDataContext != null) {
            return relatedPrepareDataContext.getException();
        }

        return null;
    }
}
