/*
 * Holds the filter and paging values for listing data connections.
 */
package com.dornemex.abi.datasource.model.vo;

/**
 * 数据连接分页查询条件；sourceType 为 null 时不按类型过滤
 */
public class SourceManageQueryParam {

    private String keyword;
    /**
     * Boxed so that an absent type can be told apart from type 0; a primitive int would default to
     * 0.
     */
    private Integer sourceType;
    /**
     * Page number and size are primitives, so unset values read as 0.
     */
    private int targetPage;
    private int pageSize;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public Integer getSourceType() {
        return sourceType;
    }

    public void setSourceType(Integer sourceType) {
        this.sourceType = sourceType;
    }

    public int getTargetPage() {
        return targetPage;
    }

    public void setTargetPage(int targetPage) {
        this.targetPage = targetPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
