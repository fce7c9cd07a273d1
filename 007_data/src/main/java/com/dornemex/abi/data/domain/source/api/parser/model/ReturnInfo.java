/*
 * Bean with setters so it can be filled field by field. Both fields start as null, and a null
 * error code counts as success under the rule above.
 */
package com.dornemex.abi.data.domain.source.api.parser.model;

/**
 * RESTful数据集返回结果的公共部分：错误码（null或0表示成功）及错误描述
 */
public class ReturnInfo {

    private Integer errorCode;

    private String errorMessage;

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
