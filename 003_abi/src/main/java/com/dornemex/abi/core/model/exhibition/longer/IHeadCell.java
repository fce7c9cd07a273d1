/*
 * Contract for header cells: a kind string, plus content comparison through isEqualTo.
 */
package com.dornemex.abi.core.model.exhibition.longer;

/**
 * 表格视图表头的单元格，type 区分种类
 */
public interface IHeadCell {

    String getType();

    boolean isEqualTo(Object obj);
}
