/*
 * Extraction context for a box. It carries the box, the owning object's id and a share tag, and
 * lazily creates one multi-file progress callback bound to this context's progress model. Because
 * that first call builds the progress model, tag and time stamp must be set before it.
 */
package com.dornemex.abi.preparedata.preparedatacontext;

import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.preparedata.handler.subject.IMultiFileCallbackFunction;
import com.dornemex.abi.preparedata.handler.subject.MultiFilePrepareDataCallBackImpl;

public class BoxPrepareDataContext extends AbstractPrepareDataContext {
    private String ownerId;
    private Box box;
    private String shareTag;
    //进度回调专用
    private IMultiFileCallbackFunction prepareDataCallBackImpl;

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public Box getBox() {
        return box;
    }

    public void setBox(Box box) {
        this.box = box;
    }

    public String getShareTag() {
        return shareTag;
    }

    public void setShareTag(String shareTag) {
        this.shareTag = shareTag;
    }

    public IMultiFileCallbackFunction getPrepareDataCallBackImpl() {
        // Created once and then reused, so every caller reports into the same callback and the
        // same progress model.
        if (null == prepareDataCallBackImpl) {
            prepareDataCallBackImpl = new MultiFilePrepareDataCallBackImpl(getProgressModel());
        }
        return prepareDataCallBackImpl;
    }

}
