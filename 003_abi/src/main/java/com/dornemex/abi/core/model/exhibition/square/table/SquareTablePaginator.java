/*
 * Splits a full pivot-table model into pages. buildCache moves the final totals out of the row
 * list, then sets page boundaries so that each page's rows, plus the group subtotals repeated
 * where the page breaks inside a group, fit in pageSize. countTotalDuplicatedSubtotals adds up
 * those repeats over all breaks. slicePage copies one page's rows and values, then appends the
 * repeated subtotals, every final total, and merge blocks recomputed for that page's own rows.
 * Group membership is decided by comparing cell values as prefixes: isSameGroupAtLevel compares
 * two data rows, and matchesGroupAtLevel compares a row with a subtotal. The class holds no
 * fields, but buildCache rewrites the model passed to it.
 */
package com.dornemex.abi.core.model.exhibition.square.table;

import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 透视表分页引擎（无状态静态工具类）。
 *
 * 负责在完整透视表模型上构建分页缓存、计算页边界、切片页面。
 *
 * 设计原则：
 * - 所有方法静态，不保留状态，线程安全
 * - 切片后按本页行重新计算行维度合并块
 */
public class SquareTablePaginator {

    /**
     * 在完整模型上构建分页缓存。
     *
     * 将 fullModel.rows 中的最终小计（isTotal=true）提取到 grandTotalRows/grandTotalValues 中，
     * fullModel 保留数据行和分组小计行。
     * 最终小计不参与页边界计算，在 slicePage 中每页都附加；
     * 分组小计在页尾跨分组时按需重复附加。
     * 然后计算页边界。
     *
     * @param fullModel 完整模型（本方法会修改其 rows/values）
     * @param pageSize  每页行数
     * @return 分页缓存对象
     */
    public static SquareTablePageCache buildCache(TableChartModel fullModel, int pageSize) {
        long startTime = System.currentTimeMillis();

        SquareTablePageCache cache = new SquareTablePageCache();

        // 分离数据行和最终小计
        // 最终小计 (isTotal=true)：存入 grandTotalRows，每页都附加
        // 其余行（数据行和分组小计）：留在 fullModel 中用于分页
        List<HeaderDef> dataRows = new ArrayList<HeaderDef>();
        List<HeaderDef> grandTotalRows = new ArrayList<HeaderDef>();
        List<Object[]> grandTotalValues = new ArrayList<Object[]>();

        Object[][] allValues = fullModel.getValues();
        for (int i = 0; i < fullModel.getRows().size(); i++) {
            HeaderDef row = fullModel.getRows().get(i);
            if (row.isTotal()) {
                // 最终小计：存入缓存，每页都附加
                grandTotalRows.add(row);
                // Values may be null or shorter than the rows; a total row then gets no value, and
                // grandTotalValues ends up shorter than grandTotalRows.
                if (allValues != null && i < allValues.length) {
                    grandTotalValues.add(allValues[i]);
                }
            } else {
                // 数据行及分组小计：留在 fullModel 中
                dataRows.add(row);
            }
        }

        // 构建不含最终小计的 values 数组
        Object[][] dataValues = null;
        if (allValues != null) {
            // The second pass keeps values aligned with dataRows. Rows [d, d, T, d] keep source
            // values 0, 1 and 3 as indices 0, 1 and 2.
            dataValues = new Object[dataRows.size()][];
            int dataIdx = 0;
            for (int i = 0; i < fullModel.getRows().size(); i++) {
                HeaderDef row = fullModel.getRows().get(i);
                if (!row.isTotal()) {
                    dataValues[dataIdx++] = allValues[i];
                }
            }
        }

        // 更新 fullModel 去掉最终小计
        fullModel.setRows(dataRows);
        // From here the model's rows and values share indices and contain no final totals;
        // slicePage reads both with the same boundary indices.
        fullModel.setValues(dataValues);

        cache.setFullModel(fullModel);
        cache.setGrandTotalRows(grandTotalRows);
        cache.setGrandTotalValues(grandTotalValues);

        // 对剩余行计算页边界（不再有最终小计混在其中）
        int[] boundaries = computePageBoundaries(dataRows, pageSize);
        // Boundaries and pageSize are stored together because slicePage and getTotalPages assume
        // they match.
        cache.setPageBoundaries(boundaries);
        cache.setPageSize(pageSize);

        // 计算累计重复小计数（供分页参数使用）
        cache.setTotalDuplicatedSubtotals(countTotalDuplicatedSubtotals(dataRows, boundaries));

        LogUtil.info("SquareTablePaginator table page buildCache cost:" + (System.currentTimeMillis() - startTime));

        return cache;
    }

    /**
     * 使用新的 pageSize 重新计算缓存的页边界。
     *
     * @param cache     分页缓存
     * @param newPageSize 新的每页行数
     */
    public static void rebuildBoundaries(SquareTablePageCache cache, int newPageSize) {
        // The cache's rows already lack final totals, so only boundaries and repeat counts need
        // redoing; the cache must come from buildCache so that fullModel is set.
        List<HeaderDef> dataRows = cache.getFullModel().getRows();
        int[] boundaries = computePageBoundaries(dataRows, newPageSize);
        cache.setPageBoundaries(boundaries);
        cache.setPageSize(newPageSize);
        cache.setTotalDuplicatedSubtotals(
                countTotalDuplicatedSubtotals(dataRows, boundaries));
    }

    /**
     * 计算全局分页边界。
     *
     * 从行 0 开始累积，每页最多 pageSize 行。
     * 若当前行之后在此处分页需要重复的小计行数与当前行一起放不下剩余槽位，该页在此结束。
     * 若一页一行都放不下，则强制前进一行。
     *
     * @param rows     行列表（不含最终小计）
     * @param pageSize 每页最大行数
     * @return 边界数组，长度为 totalPages+1；无数据或 pageSize 非正时为 {0, 0}
     */
    static int[] computePageBoundaries(List<HeaderDef> rows, int pageSize) {
        // An empty page list still yields one page, {0, 0}; slicing it returns only the final
        // totals.
        if (rows.isEmpty() || pageSize <= 0) {
            return new int[]{0, 0};
        }

        // 只有存在分组小计行时才需要计算重复小计
        boolean hasSubtotals = false;
        // Without any subtotal rows, no repeats are ever needed, and each page except the last
        // holds exactly pageSize rows.
        for (HeaderDef row : rows) {
            if (row.isSubtotal()) {
                hasSubtotals = true;
                break;
            }
        }

        List<Integer> boundaries = new ArrayList<Integer>();
        boundaries.add(0);

        int cursor = 0;
        int totalRows = rows.size();
        while (cursor < totalRows) {
            int slotsLeft = pageSize;

            // 填充当前页
            while (slotsLeft > 0 && cursor < totalRows) {
                // A row is taken only if the repeats that a break right after it would need also
                // fit. With pageSize 5, once 3 rows are placed, 2 slots remain. If breaking after
                // a fourth row needs 2 repeats, 2 < 3 holds, so the page ends at 3 rows.
                int dupsNeeded = hasSubtotals ? countDuplicatedSubtotalsNeeded(rows, cursor + 1) : 0;
                if (slotsLeft < 1 + dupsNeeded) {
                    // 剩余槽位不足以放下当前行 + 其重复小计，页结束
                    break;
                }
                slotsLeft--;
                cursor++;
            }

            // 安全保护：如果本页未前进，强制前进以避免无限循环
            if (cursor == boundaries.get(boundaries.size() - 1)) {
                cursor++;
            }
            // Each value added is greater than the one before, so the array starts at 0, rises
            // strictly and ends at rows.size().
            boundaries.add(cursor);
        }

        // 转为 int 数组
        int[] result = new int[boundaries.size()];
        for (int i = 0; i < boundaries.size(); i++) {
            result[i] = boundaries.get(i);
        }
        return result;
    }

    /**
     * 切片指定页面，生成仅含该页内容的完整 TableChartModel。
     *
     * 切片过程：
     * 1. 提取本页行范围的 rows + values
     * 2. 在本页末尾追加跨页的重复分组小计
     * 3. 附加最终小计行（每页都有）
     * 4. 重建 TableChartModel
     * 5. 按本页行重新计算行维度合并块
     *
     * 页索引越界时夹到合法范围内。
     *
     * @param cache     分页缓存
     * @param pageIndex 页面索引（从 0 开始）
     * @return 该页的完整模型
     */
    public static TableChartModel slicePage(SquareTablePageCache cache, int pageIndex) {
        long startTime = System.currentTimeMillis();
        TableChartModel fullModel = cache.getFullModel();
        int[] boundaries = cache.getPageBoundaries();
        int totalPages = cache.getTotalPages();

        // Out-of-range indexes are clamped, so page 7 of 3 pages returns page 2;
        // computePageBoundaries always yields at least one page.
        if (pageIndex < 0) pageIndex = 0;
        if (pageIndex >= totalPages) pageIndex = totalPages - 1;

        int start = boundaries[pageIndex];
        int end = boundaries[pageIndex + 1];

        // 提取本页数据行（含分组小计）
        List<HeaderDef> fullRows = fullModel.getRows();
        Object[][] fullValues = fullModel.getValues();

        List<HeaderDef> pageRows = new ArrayList<HeaderDef>();
        List<Object[]> pageValuesList = new ArrayList<Object[]>();

        // When values are null or short, rows are still copied, so pageValuesList can end up
        // shorter than pageRows.
        for (int i = start; i < end; i++) {
            pageRows.add(fullRows.get(i));
            if (fullValues != null && i < fullValues.length) {
                pageValuesList.add(fullValues[i]);
            }
        }

        // 追加重复小计行（从最内层到最外层，每层分组各一个）
        appendDuplicatedSubtotals(fullRows, fullValues, end, pageRows, pageValuesList);

        // 附加所有最终小计行（每页都有）
        for (int i = 0; i < cache.getGrandTotalRows().size(); i++) {
            // Final totals go after the repeated subtotals, so they always close the page.
            pageRows.add(cache.getGrandTotalRows().get(i));
            if (i < cache.getGrandTotalValues().size()) {
                pageValuesList.add(cache.getGrandTotalValues().get(i));
            }
        }

        // 重建本页模型
        TableChartModel pageModel = new TableChartModel();
        pageModel.setRows(pageRows);
        // Column headers and dimension metadata come from the full model unchanged; only rows,
        // values and merge blocks are specific to the page.
        pageModel.setColumns(fullModel.getColumns());
        pageModel.setValues(pageValuesList.toArray(new Object[pageValuesList.size()][]));
        pageModel.setRowDimNames(fullModel.getRowDimNames());
        pageModel.setColDimNames(fullModel.getColDimNames());
        pageModel.setGroupDepth(fullModel.getGroupDepth());
        pageModel.setMeasurePlacement(fullModel.getMeasurePlacement());
        pageModel.setWarning(fullModel.getWarning());
        // 取原合并块最大起始列 + 1 作为维度列数，再从本页行重算行维度合并块
        List<int[]> fullMergeBlocks = fullModel.getRowDimMergeBlocks();
        if (fullMergeBlocks != null && !fullMergeBlocks.isEmpty()) {
            // The dimension-column count is derived from the largest start column in the full
            // blocks: blocks starting at columns 0 and 2 give 3. A full model without blocks gives
            // the page none.
            int nDimCols = 0;
            for (int[] block : fullMergeBlocks) {
                if (block[2] >= nDimCols) nDimCols = block[2] + 1;
            }
            // The full model's blocks index full-model rows; page rows start again at 0 and
            // include repeats and totals, so the blocks must be rebuilt.
            pageModel.setRowDimMergeBlocks(computeRowDimMergeBlocks(pageRows, nDimCols));
        }

        LogUtil.info("SquareTablePaginator table slicePage cost:" + (System.currentTimeMillis() - startTime));
        return pageModel;
    }

    /**
     * 在页面末尾附加重复小计行。
     * 比较页尾最后一行与下一页首行，对仍处于同一分组的每个层级，从 fullRows 中查找对应分组小计并添加。
     */
    private static void appendDuplicatedSubtotals(List<HeaderDef> fullRows, Object[][] fullValues,
                                                    int end, List<HeaderDef> pageRows,
                                                    List<Object[]> pageValuesList) {
        // No page break exists before the first row or at the end of the rows, so the last page
        // gets no repeats.
        if (end <= 0 || end >= fullRows.size()) return;

        HeaderDef lastRow = fullRows.get(end - 1);
        HeaderDef nextRow = fullRows.get(end);

        // 最后一行必须不是小计/总计
        if (lastRow.isSubtotal() || lastRow.isTotal()) return;

        // 从最内层到最外层，逐层检查 nextRow 是否仍在该层的同一分组内
        int dimCount = getDimensionCount(lastRow);
        // Going from the innermost to the outermost level adds inner subtotals before outer ones,
        // the same order as in the full rows. lastRow [East, A] with nextRow [East, B] differs at
        // level 1 and matches at level 0, so only East's subtotal is added.
        for (int level = dimCount - 1; level >= 0; level--) {
            if (isSameGroupAtLevel(lastRow, nextRow, level)) {
                findSubtotalRow(fullRows, fullValues, end, level, lastRow, pageRows, pageValuesList);
            }
        }
    }

    /**
     * 从 fullRows 中查找与 referenceRow 在 level 层级分组匹配的分组小计行，找到后追加到本页。
     * 匹配规则：第 0~level 层所有 cell 值与 referenceRow 一致（null 安全比较），取分组结束前最后一个匹配的小计。
     * 遇到不在同一分组的数据行时停止搜索。
     *
     * @param startIdx 搜索起始索引（从该位置向后搜索）
     * @param level referenceRow 的分组层级（0-based）
     * @return 找到的分组小计行，未找到返回 null
     */
    private static HeaderDef findSubtotalRow(List<HeaderDef> fullRows, Object[][] fullValues,
                                               int startIdx, int level, HeaderDef referenceRow,
                                               List<HeaderDef> pageRows,
                                               List<Object[]> pageValuesList) {
        int found = -1;
        // The search runs forward from the page break, because a group's subtotal follows its data
        // rows.
        for (int i = startIdx; i < fullRows.size(); i++) {
            HeaderDef row = fullRows.get(i);
            // Cells 0..level are compared. The group's deeper subtotals match too and come first,
            // so the last match before the group ends is the subtotal of this level.
            if (row.isSubtotal() && matchesGroupAtLevel(referenceRow, row, level + 1)) {
                found = i;
            }
            // 遇到数据行且不在同一组，不用继续搜索
            if (!row.isSubtotal() && !row.isTotal()
                    && !isSameGroupAtLevel(referenceRow, row, level)) {
                // Subtotal and total rows never stop the search; only a data row outside the group
                // does, which bounds the scan to the rest of the current group.
                break;
            }
        }
        // Without a matching subtotal nothing is appended; appendDuplicatedSubtotals ignores the
        // return value.
        if (found < 0) {
            return null;
        }
        pageRows.add(fullRows.get(found));
        if (fullValues != null && found < fullValues.length) {
            pageValuesList.add(fullValues[found]);
        }
        return fullRows.get(found);
    }

    /**
     * 计算在 endExclusive 处分页时需重复的分组小计数量。
     *
     * 规则：
     * - endExclusive 越界，或其前一行是小计/总计 → 无重复
     * - endExclusive 处是分组小计 → 统计从该处开始连续的分组小计行数
     * - endExclusive 处是数据行 → 统计前后两行仍属同一分组的层级数
     *
     * @return 需要重复的分组小计行数
     */
    static int countDuplicatedSubtotalsNeeded(List<HeaderDef> rows, int endExclusive) {
        // Uses the same range guard as appendDuplicatedSubtotals: no break before row 0 and none
        // after the last row.
        if (endExclusive <= 0 || endExclusive >= rows.size()) {
            return 0;
        }
        HeaderDef lastRow = rows.get(endExclusive - 1);
        HeaderDef nextRow = rows.get(endExclusive);
        if (lastRow.isSubtotal() || lastRow.isTotal()) {
            return 0;
        }
        // nextRow 是分组小计 → 直接统计连续分组小计数量
        if (nextRow.isSubtotal()) {
            // When the break falls just before a run of subtotals, every subtotal in that run
            // counts; two consecutive subtotals at endExclusive give 2.
            int count = 0;
            for (int i = endExclusive; i < rows.size() && rows.get(i).isSubtotal(); i++) {
                count++;
            }
            return count;
        }
        // nextRow 是数据行 → 从最内层到最外层，逐层检查两行是否仍在同一分组
        int count = 0;
        int dimCount = getDimensionCount(lastRow);
        // For lastRow [East, A, x] and nextRow [East, A, y], levels 1 and 0 still match, so the
        // count is 2.
        for (int level = dimCount - 1; level >= 0; level--) {
            if (isSameGroupAtLevel(lastRow, nextRow, level)) {
                count++;
            }
        }
        return count;
    }

    static int getDimensionCount(HeaderDef row) {
        // A null row or null cell list counts as zero dimensions, so the level loops that use this
        // value do nothing.
        return (row != null && row.getCells() != null) ? row.getCells().size() : 0;
    }

    /**
     * 判断 row2 是否与 row1 在 level 层级（含）之前的所有层级都相同。
     * 即：对于 i=0..level，row1.cells[i] 和 row2.cells[i] 的值相等。
     * row2 为小计/总计行时返回 false。
     *
     * NOTE: 比较使用 Cell 的原始 value 而非 label。
     *
     * 使用方式：
     * - isSameGroupAtLevel(lastRow, nextRow, L) 为 true，说明到 lastRow 为止 level L 分组还没结束。
     *
     * @param level 最大分组层级（0-based）
     */
    static boolean isSameGroupAtLevel(HeaderDef row1, HeaderDef row2, int level) {
        if (row1 == null || row2 == null) return false;
        // 如果 row2 不是数据行，不参与比较
        if (row2.isSubtotal() || row2.isTotal()) return false;
        List<Cell> cells1 = row1.getCells();
        List<Cell> cells2 = row2.getCells();
        if (cells1 == null || cells2 == null) return false;
        // A level beyond either row's cells counts as a different group, not as an error.
        if (level >= cells1.size() || level >= cells2.size()) return false;
        for (int i = 0; i <= level; i++) {
            Cell c1 = cells1.get(i);
            Cell c2 = cells2.get(i);
            // Two null cells, or two null values, count as equal; a null paired with a non-null
            // does not.
            if (c1 == null || c2 == null) {
                if (c1 != c2) return false;
                continue;
            }
            Object v1 = c1.getValue();
            Object v2 = c2.getValue();
            if (v1 == null || v2 == null) {
                if (v1 != v2) return false;
                continue;
            }
            if (!v1.equals(v2)) return false;
        }
        return true;
    }

    /**
     * 判断 subtotalRow 是否是 referenceRow 在 level 层级的分组小计。
     * 即：referenceRow.cells[0..level-1] 与 subtotalRow.cells[0..level-1] 值相等。
     * 注意：level 层级本身的 cell 不比较。
     *
     * @param level 分组层级（0-based）
     */
    private static boolean matchesGroupAtLevel(HeaderDef referenceRow, HeaderDef subtotalRow, int level) {
        if (referenceRow == null || subtotalRow == null) return false;
        List<Cell> refCells = referenceRow.getCells();
        List<Cell> subCells = subtotalRow.getCells();
        if (refCells == null || subCells == null) return false;
        // Only cells 0 to level-1 are compared; level 0 matches any pair of rows that both have
        // cell lists.
        for (int i = 0; i < level; i++) {
            if (i >= refCells.size() || i >= subCells.size()) return false;
            Cell rc = refCells.get(i);
            Cell sc = subCells.get(i);
            if (rc == null || sc == null) {
                if (rc != sc) return false;
                continue;
            }
            Object rv = rc.getValue();
            Object sv = sc.getValue();
            if (rv == null || sv == null) {
                if (rv != sv) return false;
                continue;
            }
            if (!rv.equals(sv)) return false;
        }
        return true;
    }

    /**
     * 计算所有页面累计的重复小计总数。
     * 每个页边界检查：end 位置的前一行与下一行在每层上是否属于同一分组，
     * 逐层检查方式与 appendDuplicatedSubtotals 一致。
     * 不存在分组小计行时返回 0。
     *
     * @param rows       行列表
     * @param boundaries 页边界数组
     * @return 所有页面累计重复小计数量
     */
    static int countTotalDuplicatedSubtotals(List<HeaderDef> rows, int[] boundaries) {
        // Applies the same per-break rule as appendDuplicatedSubtotals. Boundaries {0, 4, 8, 10}
        // over 10 rows check breaks 4 and 8 and skip 10, which equals the row count.
        if (rows == null || rows.isEmpty() || boundaries == null) return 0;
        boolean hasSubtotals = false;
        for (HeaderDef row : rows) {
            if (row.isSubtotal()) {
                hasSubtotals = true;
                break;
            }
        }
        // Matches computePageBoundaries, which needs no repeats when there are no subtotal rows.
        if (!hasSubtotals) return 0;
        int total = 0;
        for (int p = 0; p < boundaries.length - 1; p++) {
            int end = boundaries[p + 1];
            if (end <= 0 || end >= rows.size()) continue;
            HeaderDef lastRow = rows.get(end - 1);
            HeaderDef nextRow = rows.get(end);
            if (lastRow.isSubtotal() || lastRow.isTotal()) continue;
            int dimCount = getDimensionCount(lastRow);
            for (int level = dimCount - 1; level >= 0; level--) {
                if (isSameGroupAtLevel(lastRow, nextRow, level)) {
                    total++;
                }
            }
        }
        return total;
    }

    /**
     * 从本页行重算行维度列合并块，格式为 [rowStart, rowEnd, colStart, colEnd]。
     * 每个维度列扫描相邻行前缀值全部相同的连续段，只输出 rowEnd &gt; rowStart 的块。
     * @param pageRows 本页行（含顺序）
     * @param nDimCols 行维度列数
     * @return 合并块列表
     */
    static List<int[]> computeRowDimMergeBlocks(List<HeaderDef> pageRows, int nDimCols) {
        List<int[]> blocks = new ArrayList<int[]>();
        if (pageRows == null || pageRows.isEmpty() || nDimCols <= 0) return blocks;
        int nRows = pageRows.size();
        // Each dimension column is scanned on its own. Column d merges rows only while cells 0 to
        // d all match, so equal leaf values under different parents stay apart.
        for (int d = 0; d < nDimCols; d++) {
            int spanStart = 0;
            // r runs up to nRows so the last span is closed. Column-0 values [A, A, A, B] produce
            // {0, 2, 0, 0}, and the lone B produces no block.
            for (int r = 1; r <= nRows; r++) {
                boolean same = false;
                if (r < nRows) {
                    // Each row is compared with the first row of the current span, not with its
                    // neighbour.
                    same = arePrefixCellsEqual(pageRows.get(spanStart), pageRows.get(r), d);
                }
                if (!same) {
                    if (r - spanStart > 1) {
                        blocks.add(new int[]{spanStart, r - 1, d, d});
                    }
                    spanStart = r;
                }
            }
        }
        return blocks;
    }

    /**
     * 判断两行在 dimCol 前（含）的所有 cells 值是否全部相等（任一值为 null 视为不等）。
     * 比较前缀可避免不同父分组的同名叶子被错误合并。
     */
    static boolean arePrefixCellsEqual(HeaderDef row1, HeaderDef row2, int dimCol) {
        List<Cell> cells1 = row1.getCells();
        List<Cell> cells2 = row2.getCells();
        if (cells1 == null || cells2 == null) return false;
        for (int i = 0; i <= dimCol; i++) {
            if (i >= cells1.size() || i >= cells2.size()) return false;
            Cell c1 = cells1.get(i);
            Cell c2 = cells2.get(i);
            Object v1 = (c1 != null) ? c1.getValue() : null;
            Object v2 = (c2 != null) ? c2.getValue() : null;
            // Unlike isSameGroupAtLevel, a null value here counts as a difference, so rows with a
            // null cell value at or before dimCol never merge.
            if (v1 == null || v2 == null) return false;
            if (!v1.equals(v2)) return false;
        }
        return true;
    }

}
