/*
 * Cuts one page out of a list already held in memory.
 */
package com.dornemex.abi.lightapp.util;

import com.dornemex.abi.lightapp.model.page.Pageable;

import java.util.ArrayList;
import java.util.List;

/**
 * 内存分页
 */
public class PageUtil {

    /**
     * 取pageable所指的一页；没有分页参数时返回全部，页超出范围时返回null
     */
    public static <T> List<T> subList(Pageable pageable, List<T> list) {
        // With no pageable, or a page size of zero or less, the same list is returned, not a copy.
        if (pageable == null || pageable.getPageSize() <= 0) {
            return list;
        }
        long offset = pageable.getOffset();
        // An offset at or past the end gives null rather than an empty list, so callers must
        // handle null.
        if (offset >= list.size()) {
            return null;
        }
        // Example: with 12 items, offset 10 and size 10, end is min(12, 20) = 12. That yields
        // items 10 and 11, copied into a new list.
        int end = (int) Math.min(list.size(), offset + pageable.getPageSize());
        return new ArrayList<T>(list.subList((int) offset, end));
    }
}
