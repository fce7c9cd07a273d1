/*
 * Carries the publish record id and edit-scene flag that PublishedPrepareDataHandler reads to load
 * and prepare published data. It can also link a general prepare-data context whose errors it
 * reports as its own.
 */
package com.dornemex.abi.preparedata.handler.publish;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.preparedata.preparedatacontext.AbstractPrepareDataContext;
import com.dornemex.abi.preparedata.preparedatacontext.IPrepareDataContext;

/**
 * 描述：已发布数据准备上下文
 * 
 */
public class PublishPrepareDataContext extends AbstractPrepareDataContext {

    /**
     * Primary key of the publish record to load; it is passed to the publish domain unchanged.
     */
    private String publishId;

    /**
     * 是否是编辑态
     */
    private boolean isEditScene;

    // 与已发布数据准备上下文产生依赖关系的基础发布信息准备数据上下文
    private IPrepareDataContext generalPrepareDataContext;

    /**
     * @return the publishId
     */
    public String getPublishId() {
        return publishId;
    }

    /**
     * @param publishId the publishId to set
     */
    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }

    /**
     * @return the isEditScene
     */
    public boolean isEditScene() {
        return isEditScene;
    }

    /**
     * @param isEditScene the isEditScene to set
     */
    public void setEditScene(boolean isEditScene) {
        this.isEditScene = isEditScene;
    }

    public void setGeneralPrepareDataContext(IPrepareDataContext generalPrepareDataContext) {
        this.generalPrepareDataContext = generalPrepareDataContext;
    }

    /**
     * Forwards the linked general context's exception. Without a linked context it returns null,
     * because this context records no error of its own.
     */
    @Override
    public AbstractException getException() {
        if (generalPrepareDataContext != null) {
            return generalPrepareDataContext.getException();
        }

        return null;
    }

}
