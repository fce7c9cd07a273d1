/*
 * Defines one table row header: flags that mark it as a total or subtotal row, its header cells,
 * and an optional group row number. SquareTableBatchSlicer reads isTotal to pull out grand total
 * rows, and reads isSubtotal and isTotal to stop merge continuation across batches.
 */
package com.dornemex.abi.core.model.exhibition.square.table;

import com.dornemex.abi.core.model.exhibition.common.AbstractComparableObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Square 数据展现表格抽象表头。
 * 
 */
@SuppressWarnings("serial")
public class HeaderDef extends AbstractComparableObject {
    /**
     * 是否总计：与 subtotal 共同构成三种行属性：1.数据行，2.小计，3.总计
     */
    private boolean total;
    /**
     * 是否小计
     */
    private boolean subtotal;
    /**
     * 定义某个表头的单元格信息
     */
    private List<Cell> cells = new ArrayList<Cell>();
    /**
     * 表格行所属的分组节点，存在则标识当前行里存在分组汇总行，行号从0开始，下标为rowNum的行显示分组节点名／分组指标指，该字段和total、subtotal互斥，只能有一个存在的情况
     */
    private Integer groupRowNum;

    public boolean isTotal() {
        return total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }

    public boolean isSubtotal() {
        return subtotal;
    }

    public void setSubtotal(boolean subtotal) {
        this.subtotal = subtotal;
    }

    public List<Cell> getCells() {
        return cells;
    }

    public void setCells(List<Cell> cells) {
        this.cells = cells;
    }

    /**
     * Appends to whatever list is current, so after setCells the cell goes into the list the
     * caller passed in.
     */
    public void addCell(Cell cell) {
        this.cells.add(cell);
    }

    public Integer getGroupRowNum() {
        return groupRowNum;
    }

    public void setGroupRowNum(Integer groupRowNum) {
        this.groupRowNum = groupRowNum;
    }

    /**
     * Compares both flags and the cells in order; groupRowNum is not compared.
     */
    @Override
    public boolean isEqualTo(Object obj) {
        if (!(obj instanceof HeaderDef)) {
            return false;
        }
        HeaderDef that = (HeaderDef) obj;
        return this.total == that.total
                && this.subtotal == that.subtotal
                && isListEqualEachOther(this.cells, that.cells);
    }
}
