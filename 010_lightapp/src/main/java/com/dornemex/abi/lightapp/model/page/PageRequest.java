/*
 * Pageable built from optional request values. Null or negative inputs are clamped to 0; for
 * example, page -1 becomes page 0.
 */
package com.dornemex.abi.lightapp.model.page;

/**
 * 分页请求：页码从0开始；页码或条数为空时不分页
 */
public class PageRequest implements Pageable {

    private final int page;

    private final int size;

    public PageRequest(Integer page, Integer size) {
        this.page = page == null || page < 0 ? 0 : page;
        this.size = size == null || size < 0 ? 0 : size;
    }

    @Override
    public int getPageNumber() {
        return page;
    }

    @Override
    public int getPageSize() {
        return size;
    }

    @Override
    public long getOffset() {
        // The multiplication is done in long, so large page numbers do not overflow int. Page 3
        // with size 20 gives offset 60, and size 0 always gives offset 0.
        return (long) page * size;
    }
}
