/*
 * Contract for data-area cells, which compare by content through isEqualTo instead of equals.
 */
package com.dornemex.abi.core.model.exhibition.longer;

/**
 * 表格视图数据区的单元格
 */
public interface ICell {

    boolean isEqualTo(Object obj);
}
