/*
 * Holds a window of rows. For example, pageSize 20 with offset 40 skips 40 rows and yields rows 41
 * to 60. Both values default to 0 and are never checked.
 */
package com.dornemex.abi.etl.batch.config;

/**
 * 分页配置：跳过 offset 行后取 pageSize 行
 */
public class PaginationConfig {

    /**
     * 每页条数
     */
    private int pageSize;

    /**
     * 分页偏移（跳过的行数）
     */
    private int offset;

    public PaginationConfig() {
    }

    public PaginationConfig(int pageSize, int offset) {
        this.pageSize = pageSize;
        this.offset = offset;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
