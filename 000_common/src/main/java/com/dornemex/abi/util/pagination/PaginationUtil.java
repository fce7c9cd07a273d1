/*
 * Clamps a page request to the rows that exist and derives the row offset of the chosen page.
 */
package com.dornemex.abi.util.pagination;

/**
 * 分页参数校正
 */
public class PaginationUtil {

    /** 未给出或不合法的每页行数取此值 */
    public static final int DEFAULT_PAGE_SIZE = 10;

    private PaginationUtil() {
    }

    /**
     * 按总行数校正分页请求：总行数为空时按 0；每页行数为空或小于 1 时取默认值；
     * 目标页为空或小于 1 时取第 1 页，超过最后一页时取最后一页（无数据时为第 1 页）；
     * 偏移 = (目标页 - 1) × 每页行数。
     */
    public static PaginationRequestData getCorrectRequestData(Integer totalRow, Integer targetPage, Integer pageSize) {
        int total = totalRow == null || totalRow < 0 ? 0 : totalRow;
        int size = pageSize == null || pageSize < 1 ? DEFAULT_PAGE_SIZE : pageSize;
        // Ceiling division: 25 rows at 10 per page give (25+9)/10 = 3 pages. No rows still count
        // as one page, and a negative total is treated as 0.
        int lastPage = total == 0 ? 1 : (total + size - 1) / size;
        int page = targetPage == null || targetPage < 1 ? 1 : targetPage;
        if (page > lastPage) {
            page = lastPage;
        }
        // Continuing the example, a request for page 5 is cut to page 3 and starts at row 20.
        int offSet = (page - 1) * size;
        return new PaginationRequestData(size, offSet, total, page);
    }
}
