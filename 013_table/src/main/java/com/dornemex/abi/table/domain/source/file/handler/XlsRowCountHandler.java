/*
 * Counts the data rows of an xls sheet as the parser reports them, with cell() called for each
 * cell and endRow() once per row. When there is no runtime filter and no column-to-row property,
 * endRow only adds one for each row after headerRow and cell() keeps nothing. Otherwise cell()
 * collects each row's values under their column names and copies merged-cell values into the
 * current row and, through cacheRows, into later rows. endRow then adds those cached values,
 * passes the row to filterRow of the file source domain with this handler as the result content,
 * and adds the number of rows returned. Read getRowCount once the sheet has been parsed.
 */
package com.dornemex.abi.table.domain.source.file.handler;

import com.dornemex.abi.data.domain.source.file.handler.XlsSheetContentsHandler;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.util.ThreadCache;
import com.dornemex.abi.table.domain.source.file.model.ResultContent;
import com.dornemex.abi.table.domain.source.file.model.RunningTimeParams;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

/**
 * Counts the data rows after the header row. When a filter or a column-to-row setting applies, it
 * counts the rows that filterRow returns instead.
 */
public class XlsRowCountHandler extends ResultContent implements XlsSheetContentsHandler {
    /**
     * Read again on every callback rather than only at construction, so the filter and entity in
     * effect at each row decide how that row is counted.
     */
    private RunningTimeParams params;
    /**
     * Column name to cell text for the row being read. cell() fills it and endRow() empties it, so
     * it only holds values between one row end and the next.
     */
    private Map<String, String> row = new HashMap<String, String>(16);

    /**
     * Keyed by "row-column" of a merge's first cell, with "lastRow-lastColumn" as the value.
     * cell() splits the value on "-" to get the loop bounds.
     */
    private Map<String, String> mergeCellsIndex;

    /**
     * Merged values waiting for a later row, keyed by that row's index. endRow removes its own
     * row's entry, so a row index is never served twice.
     */
    private Map<Integer, Map<String, String>> cacheRows = new HashMap<Integer, Map<String, String>>(16);

    /**
     * Column index to the name used as the key in row. The map is kept by reference, not copied.
     */
    private Map<Integer, String> colIndexAndNameMap;

    /**
     * Only created here; getFilteredRow hands out this same map.
     */
    private Map<Integer, Map<String, Object>> filteredRow = new HashMap<Integer, Map<String, Object>>(16);

    /**
     * @return Map<Integer, Map<String, Object>>
     */
    public Map<Integer, Map<String, Object>> getFilteredRow() {
        return filteredRow;
    }

    /**
     * Only ever grows: by one per row on the fast path, or by the size of each filterRow result.
     */
    private int rowCount;

    /**
     * Zero-based index of the title row. Rows at or below it are never counted and their cells are
     * ignored.
     */
    private int headerRow;

    /**
     * The two maps are kept as given. headerRow is fixed here from the title line, so later
     * changes to the title line are not seen.
     */
    public XlsRowCountHandler(RunningTimeParams params, Map<String, String> mergeCellsIndex, Map<Integer, String> colIndexAndNameMap) {
        this.params = params;
        this.mergeCellsIndex = mergeCellsIndex;
        this.colIndexAndNameMap = colIndexAndNameMap;
        int titleLine = params.getTitleLine();
        // titleLine is 1-based. For example, titleLine 2 gives headerRow 1, so counting starts at
        // row index 2; 0 or less also gives headerRow 0.
        this.headerRow = titleLine > 0 ? titleLine - 1 : 0;
    }

    /**
     * 结束一行时累计行数，有筛选或行列转换时按筛选结果计数
     *
     * @param thisRow 当前行
     * @throws HSSFUserException
     */
    @Override
    public void endRow(int thisRow) throws HSSFUserException {
        // Column-to-row can come from two places: the extract context (checked here) or the
        // original entity (checked in the fast-path condition).
        boolean isNotExistUnionColumnToRow = true;
        EntityExtractContext entityExtractContext = params.getRuntimeEntity().getEntityExtractContext();
        if (entityExtractContext != null && CollectionUtils.isNotEmpty(entityExtractContext.getColumnToRowProperties())) {
            isNotExistUnionColumnToRow = false;
        }

        // Fast path: with no filter and no column-to-row setting, each row after the header adds
        // exactly one. In that case cell() stores nothing, so row has nothing to clear.
        if (params.getRuntimeFilter() == null && thisRow > headerRow && isNotExistUnionColumnToRow && CollectionUtils.isEmpty(params.getRuntimeEntity().getOrinalEntity().getColumnToRowProperties())) {
            // On this path nothing is cached, because cell() only stores values when a filter or
            // column-to-row setting applies.
            rowCount++;
            return;
        } else {
            // Also reached for rows at or before the header when the fast path does not apply.
            // Those rows only get their cached values cleared.
            List<Map<String, Object>> filterRowList = null;
            try {
                // The cached values are added before filterRow runs, so values spread down from a
                // merge in an earlier row are part of this row.
                Map<String, String> cachedRow = cacheRows.remove(thisRow);
                if (cachedRow != null) {
                    row.putAll(cachedRow);
                }
                // Every row returned counts, so one sheet row can add zero, one or several to
                // rowCount.
                if (null != params.getRuntimeEntity() && thisRow > headerRow) {
                    // Every row returned counts, so one sheet row can add zero, one or several.
                    filterRowList = params.getFileSourceDomain().<Map<String, Object>>filterRow(thisRow, row, params.getRuntimeFilter(), params.getRuntimeEntity(), this);
                    // A null or empty list adds nothing, so a row the filter drops is not counted.
                    if (CollectionUtils.isNotEmpty(filterRowList)) {
                        rowCount += filterRowList.size();
                    }
                }
            } finally {
                // Cleared even when filterRow throws or the row is at or before the header, so no
                // values leak into the next row.
                row.clear();
                ThreadCache.getRow().clear();
            }
        }
    }

    /**
     * @return int
     */
    public int getRowCount() {
        // Complete only after the parser has delivered every row's endRow.
        return rowCount;
    }

    /**
     * 处理单元格
     *
     * @param thisRow
     * @param thisColumn
     * @param comment
     */
    @Override
    public void cell(int thisRow, int thisColumn, String comment) {
        // Header rows and earlier rows are ignored. Cells are kept only when a runtime filter, or
        // an unpushdownable filter together with column-to-row, needs them.
        if (thisColumn > -1 && thisRow > headerRow) {
            // True only when an unpushdownable filter and a column-to-row property, from either
            // the original entity or the extract context, are both present.
            boolean isExistColToRowAndFilter = false;
            if (params.getRuntimeEntity().getUnPushdownableFilter() != null && (CollectionUtils.isNotEmpty(params.getRuntimeEntity().getOrinalEntity().getColumnToRowProperties()) ||
                    (params.getRuntimeEntity().getEntityExtractContext() != null && CollectionUtils.isNotEmpty(params.getRuntimeEntity().getEntityExtractContext().getColumnToRowProperties())))) {
                isExistColToRowAndFilter = true;
            }
            // With neither condition true, the cell is discarded, which is why the fast path in
            // endRow has nothing to clear.
            if (null != params.getRuntimeFilter() || isExistColToRowAndFilter) {
                // A column missing from colIndexAndNameMap is stored under a null key.
                this.row.put(colIndexAndNameMap.get(thisColumn), comment);
                //处理合并单元格
                String value = this.mergeCellsIndex.get(thisRow + "-" + thisColumn);
                // Example with headerRow 0: a value of "4-2" at cell (2,1) sets columns 1 and 2 of
                // the current row, and queues columns 1 and 2 for rows 3 and 4 in cacheRows.
                if (StringUtils.isNotBlank(value)) {
                    String[] arr = value.split("-");
                    int maxR = Integer.parseInt(arr[0]);
                    int maxC = Integer.parseInt(arr[1]);
                    // Both bounds are inclusive, so a merge ending on this row and column only
                    // touches the current cell.
                    for (int r = thisRow; r <= maxR; r++) {
                        for (int c = thisColumn; c <= maxC; c++) {
                            // The first cell of the merge goes into the current row; every other
                            // covered cell goes into a later row's cache.
                            if (thisRow == r && thisColumn == c) {
                                this.row.put(colIndexAndNameMap.get(c), comment);
                            } else {
                                // An existing cache map is reused, so several merges feeding the
                                // same later row add up instead of replacing one another.
                                Map<String, String> row = new HashMap<String, String>(16);
                                if (cacheRows.containsKey(r)) {
                                    row = cacheRows.get(r);
                                }
                                // A cache entry for a row at or before the header is never made,
                                // because this code only runs for rows after headerRow.
                                row.put(colIndexAndNameMap.get(c), comment);
                                this.cacheRows.put(r, row);
                            }
                        }
                    }
                }
            }
        }
    }
}
