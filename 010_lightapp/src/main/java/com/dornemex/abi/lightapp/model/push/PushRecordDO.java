/*
 * Persisted record tying an analysis produced by a scheduled push to the unionId it was made for.
 * It is data only on top of BaseDO.
 */
package com.dornemex.abi.lightapp.model.push;

import com.dornemex.abi.lightapp.model.BaseDO;

/**
 * 定时推送生成的分析记录
 */
public class PushRecordDO extends BaseDO {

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
