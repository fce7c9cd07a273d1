/*
 * Read-only view of one page of results: its items, how many it holds, the overall total, and
 * whether it is the first or last page.
 */
package com.dornemex.abi.datasource.model.page;

import java.util.List;

public interface Page<T> {

    /**
     * 当前页
     */
    public List<T> getContent();

    /**
     * 当前页记录数
     */
    public int getSize();

    /**
     * 总记录数
     */
    public int getTotalElements();

    /**
     * 是否第一页
     */
    public boolean isFirst();

    /**
     * 是否最后一页
     */
    public boolean isLast();
}
