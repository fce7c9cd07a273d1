/*
 * Four data source constants with no fields or methods.
 */
package com.dornemex.abi.workbench.model.gpt;

/**
 * @Description: 数据源类型
 */
public enum SourceType {

    subject,
    rpt,
    metric,
    bill;

}
