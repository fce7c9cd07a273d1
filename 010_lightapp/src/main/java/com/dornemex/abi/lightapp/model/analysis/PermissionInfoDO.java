/*
 * Persisted grant row. Each row holds a single analysis id and a single unionId, so granting one
 * analysis to several users takes several rows.
 */
package com.dornemex.abi.lightapp.model.analysis;

import com.dornemex.abi.lightapp.model.BaseDO;

/**
 * 分析的查看权限：授权给用户（unionId）的分析
 */
public class PermissionInfoDO extends BaseDO {

    private static final long serialVersionUID = 1L;

    private long analysisId;

    private String unionId;

    public long getAnalysisId() {
        return analysisId;
    }

    public void setAnalysisId(long analysisId) {
        this.analysisId = analysisId;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }
}
