/*
 * Exception-log record that adds two string fields to AbstractExceptionLog, a publish id and a ref
 * uid, each with a plain getter and setter.
 */
package com.dornemex.abi.publish.model;

import com.dornemex.abi.exceptionlog.model.AbstractExceptionLog;

public class PubDsbRefExtractDataExceptionLog extends AbstractExceptionLog {
    private String publishId;
    private String refUid;

    public String getPublishId() {
        return publishId;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }

    public String getRefUid() {
        return refUid;
    }

    public void setRefUid(String refUid) {
        this.refUid = refUid;
    }
}
