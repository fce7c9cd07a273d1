/*
 * Flattened view of one sharing as seen through one target. The fields id through avatar mirror
 * SharingDO, and sharingTargetId and receiverId mirror SharingTargetDO. analysisName, url,
 * praiseCount and replyCount are values that neither row stores. The class holds data only; every
 * field is set from outside.
 */
package com.dornemex.abi.lightapp.model.share;

/**
 * 分享信息
 */
public class SharingVO {

    private long id;

    private long analysisId;

    private String creatorId;

    private String creatorName;

    private String avatar;

    private long sharingTargetId;

    private String receiverId;

    private String analysisName;

    /**
     * A plain string. Nothing in this class builds, encodes or checks it.
     */
    private String url;

    /**
     * Primitive, so an unset count reads as 0 and cannot be told apart from a real zero.
     */
    private long praiseCount;

    /**
     * Same as praiseCount: an unset value is indistinguishable from no replies.
     */
    private long replyCount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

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

    public long getSharingTargetId() {
        return sharingTargetId;
    }

    public void setSharingTargetId(long sharingTargetId) {
        this.sharingTargetId = sharingTargetId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getAnalysisName() {
        return analysisName;
    }

    public void setAnalysisName(String analysisName) {
        this.analysisName = analysisName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(long praiseCount) {
        this.praiseCount = praiseCount;
    }

    public long getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(long replyCount) {
        this.replyCount = replyCount;
    }
}
