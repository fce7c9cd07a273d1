/*
 * Records one share of a scheme with one user. It holds the scheme id, a business tag, the user
 * id, a sort position and per-share default and hidden flags. Every field is set independently,
 * and nothing links schemeId to an existing scheme. The flags are primitive booleans and seq is an
 * int, so a new record reads false, false and 0.
 */
package com.dornemex.abi.schema.model;

public class ShareSchemePo {

    private String fid;
    private String schemeId;
    //业务标记
    private String bizTag;
    private String shareUserId;
    private int seq;
    /**
     * Primitive, unlike SchemaBO's Boolean, so it cannot be null. The accessors are isDefault and
     * setDefault.
     */
    private boolean isDefault;
    /**
     * Per-share hidden flag, separate from the scheme's own hidden field in SchemaBO.
     */
    private boolean isHidden;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public String getBizTag() {
        return bizTag;
    }

    public void setBizTag(String bizTag) {
        this.bizTag = bizTag;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public String getShareUserId() {
        return shareUserId;
    }

    public void setShareUserId(String shareUserId) {
        this.shareUserId = shareUserId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }
}
