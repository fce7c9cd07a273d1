/*
 * Describes one hidden shared scheme as a mutable bean of four strings.
 */
package com.dornemex.abi.schema.model;

/**
 * A shared scheme that the receiving user has hidden, with the sharer.
 */
public class HiddenSchemeVo {
    private String fid;
    private String schemeName;
    /**
     * The sharer's id and name are set separately, and nothing here keeps them matching.
     */
    private String sharerId;
    private String sharerName;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getSharerId() {
        return sharerId;
    }

    public void setSharerId(String sharerId) {
        this.sharerId = sharerId;
    }

    public String getSharerName() {
        return sharerName;
    }

    public void setSharerName(String sharerName) {
        this.sharerName = sharerName;
    }
}
