/*
 * Immutable page that holds the content list, the request that produced it and the overall row
 * count. The page number and page size are read back through that Pageable.
 */
package com.dornemex.abi.lightapp.model.page;

import java.util.ArrayList;
import java.util.List;

/**
 * 一页数据及总数
 */
public class PageImpl<T> implements Page<T> {

    private final List<T> content;

    private final Pageable pageable;

    private final long total;

    public PageImpl(List<T> content, Pageable pageable, long total) {
        // A null content list becomes an empty one, so getContent never returns null.
        this.content = content == null ? new ArrayList<T>() : content;
        this.pageable = pageable;
        this.total = total;
    }

    @Override
    public List<T> getContent() {
        return content;
    }

    @Override
    public long getTotalElements() {
        return total;
    }

    @Override
    public int getTotalPages() {
        int size = getSize();
        // Ceiling division: total 21 with size 10 gives (21 + 9) / 10 = 3 pages. A size of 0,
        // meaning no paging or no request, reports a single page.
        return size <= 0 ? 1 : (int) ((total + size - 1) / size);
    }

    @Override
    public int getNumber() {
        return pageable == null ? 0 : pageable.getPageNumber();
    }

    @Override
    public int getSize() {
        return pageable == null ? 0 : pageable.getPageSize();
    }
}
