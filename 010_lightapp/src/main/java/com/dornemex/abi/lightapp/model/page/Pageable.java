/*
 * Paging request contract. PageRequest implements it and PageImpl reads it.
 */
package com.dornemex.abi.lightapp.model.page;

/**
 * 分页请求
 */
public interface Pageable {

    /**
     * 页码，从0开始
     */
    int getPageNumber();

    /**
     * 每页条数，0表示不分页
     */
    int getPageSize();

    long getOffset();
}
