/*
 * Contract for an operation log entry's directory text and a settable description of its
 * parameters.
 */
package com.dornemex.abi.oplog;

/**
 * 操作日志的目录文本与参数说明
 */
public interface IOpLogConstant {

    String getDirDesc();

    void setParamsDesc(String paramsDesc);

    String getParamsDesc();
}
