/*
 * Four chart type constants with no fields or methods.
 */
package com.dornemex.abi.workbench.model.gpt;

/**
 * @Description: 图表类型
 */
public enum CardType {

    longer,
    rpt,
    square,
    metric;

}
