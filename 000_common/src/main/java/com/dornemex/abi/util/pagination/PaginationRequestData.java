/*
 * Holds the values PaginationUtil settles on: page size, the row offset where the page starts, the
 * total row count and the target page counted from 1. Only page size and offset can be changed
 * afterwards.
 */
package com.dornemex.abi.util.pagination;

/**
 * 校正后的分页请求：每页行数、起始行偏移、总行数、目标页（从 1 开始）
 */
public class PaginationRequestData {

    private Integer pageSize;
    private Integer offSet;
    private Integer totalRow;
    private Integer targetPage;

    public PaginationRequestData(Integer pageSize, Integer offSet, Integer totalRow, Integer targetPage) {
        this.pageSize = pageSize;
        this.offSet = offSet;
        this.totalRow = totalRow;
        this.targetPage = targetPage;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Integer getOffSet() {
        return offSet;
    }

    public void setOffSet(Integer offSet) {
        this.offSet = offSet;
    }

    public Integer getTotalRow() {
        return totalRow;
    }

    public Integer getTargetPage() {
        return targetPage;
    }
}
