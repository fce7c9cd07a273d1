/*
 * Describes one entity conversion request: its theme, file URL, entity name and ADD or DELETE
 * state. It is stored as a JSON string inside a cached set, and its submit flag records whether a
 * task was already submitted for it.
 */
package com.dornemex.abi.manage.handler.convertQSHandler.model;

public class ConvertQSEntityInfo {
    private String themeId;
    private String fileUrl;
    private String entityName;
    private ConvertStateEnum convertState;

    //此变量标记是否已经被其他线程处理了
    private boolean isSubmitHandle = false;

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }


    public ConvertStateEnum getConvertState() {
        return convertState;
    }

    public void setConvertState(ConvertStateEnum convertState) {
        this.convertState = convertState;
    }

    public boolean isSubmitHandle() {
        return isSubmitHandle;
    }

    /**
     * The flag is part of the JSON form, so changing it changes the encoded string, and the cached
     * set element must be replaced.
     */
    public void setSubmitHandle(boolean submitHandle) {
        isSubmitHandle = submitHandle;
    }
}
