/*
 * Adds one boolean to the inherited source list. It stays false until set.
 */
package com.dornemex.abi.data.model.vo;

/**
 * 用户最近使用的数据来源，showMoreFlag 表示超出显示数量、还有更多
 */
public class RecentUsedSources extends Sources {

    private boolean showMoreFlag;

    public boolean isShowMoreFlag() {
        return showMoreFlag;
    }

    public void setShowMoreFlag(boolean showMoreFlag) {
        this.showMoreFlag = showMoreFlag;
    }
}
