/*
 * Favorite record keyed by openIds instead of unionIds; all its numeric fields are primitives, so
 * unset ones read as 0.
 */
package com.dornemex.abi.lightapp.model.analysis;

public class FavoriteVO {
    private long id;
	private String sourceOpenId;
	private long analysisId;
	private String openId;
	private long sharingTargetId;
    /**
     * Starts false, so a new record is not a favorite until it is set.
     */
    private boolean isFavorite = false;
    /**
     * A primitive long here, while FavoriteDO uses a nullable Long; passing a null Long to this
     * setter throws NullPointerException on unboxing.
     */
    private long seq;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSourceOpenId() {
        return sourceOpenId;
    }

    public void setSourceOpenId(String sourceOpenId) {
        this.sourceOpenId = sourceOpenId;
    }

    public long getAnalysisId() {
        return analysisId;
    }

    public void setAnalysisId(long analysisId) {
        this.analysisId = analysisId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public long getSharingTargetId() {
        return sharingTargetId;
    }

    public void setSharingTargetId(long sharingTargetId) {
        this.sharingTargetId = sharingTargetId;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }
}
