/*
 * Four plain constants, with no fields, methods or persistence conversion.
 */
package com.dornemex.abi.workbench.model;

/**
 * @Description: 根据refType(表格里面记录的类型）处理的类型
 */
public enum RefHandlerType {
    dashboard,
    qing,
    rpt,
    metric
}
