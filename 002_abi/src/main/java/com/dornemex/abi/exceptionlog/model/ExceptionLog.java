/*
 * Adds row identity to the inherited error fields. id is the table key, assigned by the DAO on
 * insert, while bizId and bizTypeEnum together locate the log of one job record.
 */
package com.dornemex.abi.exceptionlog.model;

/**
 * One row of T_ABI_EXCEPTION_LOG: the error of the job record bizId of the kind bizTypeEnum.
 */
public class ExceptionLog extends AbstractExceptionLog {
    private String id;
    private String bizId;
    private ExceptionLogBizTypeEnum bizTypeEnum;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public ExceptionLogBizTypeEnum getBizTypeEnum() {
        return bizTypeEnum;
    }

    public void setBizTypeEnum(ExceptionLogBizTypeEnum bizTypeEnum) {
        this.bizTypeEnum = bizTypeEnum;
    }
}
