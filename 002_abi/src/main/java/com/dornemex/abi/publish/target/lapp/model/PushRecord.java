/*
 * Records one timed push as a mutable bean. It holds the keys tying the push to a setting, an
 * analysis and a publish, the push time in two renderings, the file size as display text, the
 * trigger type, and an error code with its message. No field is derived from another or validated
 * here. Whoever fills the record must keep pushTime and pushFormatTime describing the same moment,
 * and keep errorCode and errorMessage in agreement.
 */
package com.dornemex.abi.publish.target.lapp.model;

/**
 * 定时推送的一条推送记录
 */
public class PushRecord {
    private String id;
    private String name;
    /**
     * These three keys are copied in as plain strings, and nothing here checks that the setting,
     * analysis or publish they name exists.
     */
    private String configId;
    private String analysisId;
    private String publishId;
    /** 推送时间 yyyy-MM-dd HH:mm:ss */
    private String pushTime;
    /** 按用户习惯格式化的推送时间 */
    private String pushFormatTime;
    /** 推送生成文件的大小，如 1.50KB */
    private String fileSize;
    private PushTriggerTypeEnum triggerType;
    /**
     * A primitive int, so a record whose code was never set reads as 0, the same as one explicitly
     * set to 0.
     */
    private int errorCode;
    private String errorMessage;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getAnalysisId() {
        return analysisId;
    }

    public void setAnalysisId(String analysisId) {
        this.analysisId = analysisId;
    }

    public String getPublishId() {
        return publishId;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }

    public String getPushTime() {
        return pushTime;
    }

    public void setPushTime(String pushTime) {
        this.pushTime = pushTime;
    }

    public String getPushFormatTime() {
        return pushFormatTime;
    }

    public void setPushFormatTime(String pushFormatTime) {
        this.pushFormatTime = pushFormatTime;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public PushTriggerTypeEnum getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(PushTriggerTypeEnum triggerType) {
        this.triggerType = triggerType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
