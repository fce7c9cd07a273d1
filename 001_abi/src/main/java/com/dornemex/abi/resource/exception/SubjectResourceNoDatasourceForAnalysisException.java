/*
 * Resource exception with code RESOURCE_NO_DATASOURCE_FOR_ANALYSIS and no message or cause;
 * isExpectedStatus always returns true for it.
 */
package com.dornemex.abi.resource.exception;

/**
 * 分析表数据源不可用异常
 */
public class SubjectResourceNoDatasourceForAnalysisException extends SubjectResourceManagementException {

    private static final long serialVersionUID = 5617390241783049153L;

    public SubjectResourceNoDatasourceForAnalysisException() {
        super(ErrorCode.RESOURCE_NO_DATASOURCE_FOR_ANALYSIS);
    }

    public boolean isExpectedStatus() {
        return true;
    }
}
