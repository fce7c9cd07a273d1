/*
 * Stored favorite row that links a user's unionId to an analysis. It also holds the sharing
 * target, a favorite flag, an ordering sequence and the unionId of the user whose share led to it.
 */
package com.dornemex.abi.lightapp.model.analysis;

import com.dornemex.abi.lightapp.model.CoreBaseDO;

/**
* 收藏表模型
* @Classname FavoriteDO
 */
public class FavoriteDO extends CoreBaseDO {
	/**
	 * The primitive ids default to 0 when they are never set.
	 */
	private long analysisId;
	private long sharingTargetId;
    private boolean isFavorite;
    private String unionId;
    /**
     * 消息来源，用户触发当前收藏动作的unionId
     * 例如：
     * A用户分享了一张主题给B，B收藏后，收藏表会落一条这个主题的数据，source属性记录的就是A用户的unionId
     */
    private String sourceUnionId;
    /**
     * Unlike the other numbers, seq is a Long, so it stays null until it is set.
     */
    private Long seq;

    public long getAnalysisId() {
        return analysisId;
    }

    public void setAnalysisId(long analysisId) {
        this.analysisId = analysisId;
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

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getSourceUnionId() {
        return sourceUnionId;
    }

    public void setSourceUnionId(String sourceUnionId) {
        this.sourceUnionId = sourceUnionId;
    }

	public Long getSeq() {
		return seq;
	}

	public void setSeq(Long seq) {
		this.seq = seq;
	}
}
