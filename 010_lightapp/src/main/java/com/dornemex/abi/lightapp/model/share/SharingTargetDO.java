/*
 * Persisted receiver row of a sharing. sharingId points to a SharingDO id, so one sharing can have
 * many target rows.
 */
package com.dornemex.abi.lightapp.model.share;

import com.dornemex.abi.lightapp.model.BaseDO;

/**
 * 分享对象：一次分享的接收方，分享链接以其id标识，有效期从其更新时间算起
 */
public class SharingTargetDO extends BaseDO {

    private static final long serialVersionUID = 1L;

    private long sharingId;

    private String receiverId;

    /**
     * If the row is saved through AbstractRepository.saveOrUpdate, every save, including flipping
     * this flag, resets updateTime to now and so moves the start of the validity window.
     */
    private boolean isDeleted;

    public long getSharingId() {
        return sharingId;
    }

    public void setSharingId(long sharingId) {
        this.sharingId = sharingId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
