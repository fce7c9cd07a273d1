/*
 * Carries one page of access-analysis results together with its paging counts. Every field starts
 * null and is set only by callers, and nothing checks that the counts agree with one another or
 * with the data.
 */
package com.dornemex.abi.manage.accessanalysis.model;

import java.util.List;

/**
 * 访问分析的一页结果：总行数、每页行数、当前页和本页数据
 */
public class AccessAnalysisPaginationVo {
    private Integer totalRow;
    private Integer pageSize;
    private Integer currentPage;
    /**
     * The wildcard type takes a list of any row type, but readers get its elements only as Object.
     */
    private List<?> data;

    public Integer getTotalRow() {
        return totalRow;
    }

    public void setTotalRow(Integer totalRow) {
        this.totalRow = totalRow;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Integer getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(Integer currentPage) {
        this.currentPage = currentPage;
    }

    public List<?> getData() {
        return data;
    }

    public void setData(List<?> data) {
        this.data = data;
    }
}
