/*
 * Persisted sharing row: which analysis was shared, the sharer's id, display name and avatar, the
 * unionId, and a soft-delete flag. Receivers are not stored here; SharingTargetDO rows point back
 * to this row through sharingId.
 */
package com.dornemex.abi.lightapp.model.share;

import com.dornemex.abi.lightapp.model.BaseDO;

/**
 * 分享：分享人把分析分享出去的记录
 */
public class SharingDO extends BaseDO {

    private static final long serialVersionUID = 1L;

    private long analysisId;

    /**
     * A String, unlike the numeric analysisId, so it holds the sharer's id as text.
     */
    private String creatorId;

    private String creatorName;

    private String avatar;

    private String unionId;

    /**
     * Soft delete: setting this keeps the row and only flips the flag.
     */
    private boolean isDeleted;

    public long getAnalysisId() {
        return analysisId;
    }

    public void setAnalysisId(long analysisId) {
        this.analysisId = analysisId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
