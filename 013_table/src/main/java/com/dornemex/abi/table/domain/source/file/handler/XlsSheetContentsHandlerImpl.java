/*
 * Reads the rows of an xls sheet through cell() and endRow() callbacks and sends each row after
 * the header through filterRow. filterRow can return zero or more rows, and each one becomes an
 * output array through AbstractDataSourceDomain.getOutputData. In preview mode the arrays are
 * added to the inherited preview result, up to topN. Otherwise they are written to the data source
 * writer, and progress is reported. Reading stops by throwing ExcelReadEndException, either once
 * the preview is full or when the progress processor reports its data limit. Merged cells are
 * spread to every cell they cover; values for later rows wait in cacheRows until that row's first
 * cell arrives.
 */
package com.dornemex.abi.table.domain.source.file.handler;

import com.dornemex.abi.data.domain.source.file.handler.XlsSheetContentsHandler;
import com.dornemex.abi.data.exception.file.hssf.DataSourceExceptionHSSFUserException;
import com.dornemex.abi.data.exception.file.hssf.ExcelReadEndException;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.data.util.ThreadCache;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.table.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.table.domain.source.file.model.ResultContent;
import com.dornemex.abi.table.domain.source.file.model.RunningTimeParams;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

/**
 * Turns each row after the header into filtered output rows. In preview mode it collects up to
 * topN rows; otherwise it writes them to the data source writer.
 */
public class XlsSheetContentsHandlerImpl extends ResultContent implements XlsSheetContentsHandler {
    /**
     * May be null. Every use below is guarded, so without it rows are still read and written, but
     * no progress is reported and no data limit applies.
     */
    private ProgressProcessor progressProcessor;

    /**
     * Supplies the title line, topN, runtime filter, runtime entity, preview flag, file source
     * domain and data source writer.
     */
    private RunningTimeParams params;

    /**
     * Not always this handler's own map: when a row has cached merge values, cell() replaces it
     * with that cache map, so both refer to the same object until endRow removes the cache entry.
     */
    private Map<String, String> row = new HashMap<String, String>(16);

    /**
     * "row-column" of a merge's first cell mapped to "lastRow-lastColumn", split on "-" in cell().
     */
    private Map<String, String> mergeCellsIndex;

    private Map<Integer, String> colIndexAndNameMap;

    /**
     * Merged values waiting for later rows, keyed by row index. cell() adopts a row's entry as its
     * map, and endRow removes it.
     */
    private Map<Integer, Map<String, String>> cacheRows = new HashMap<Integer, Map<String, String>>(16);

    /**
     * Only created here; getFilteredRow returns this same map.
     */
    private Map<Integer, Map<String, Object>> filteredRow = new HashMap<Integer, Map<String, Object>>(16);

    /**
     * Copied from params once, so the cap stays fixed for the whole read.
     */
    private int topN;

    /**
     * Zero-based title row index. Rows at or below it are never passed to filterRow.
     */
    private int headerRow;

    /**
     * @return Map<Integer, Map<String, Object>>
     */
    public Map<Integer, Map<String, Object>> getFilteredRow() {
        return filteredRow;
    }

    /**
     * The maps are held by reference. headerRow is fixed here from the title line.
     */
    public XlsSheetContentsHandlerImpl(RunningTimeParams params, Map<Integer, String> colIndexAndNameMap, Map<String, String> mergeCellsIndex, ProgressProcessor progressProcessor) {
        this.params = params;
        this.topN = params.getTopN();
        this.colIndexAndNameMap = colIndexAndNameMap;
        this.mergeCellsIndex = mergeCellsIndex;
        this.progressProcessor = progressProcessor;
        int titleLine = params.getTitleLine();
        // titleLine is 1-based. For example, titleLine 2 gives headerRow 1; 0 or less also gives
        // headerRow 0.
        this.headerRow = titleLine > 0 ? titleLine - 1 : 0;
    }

    /**
     * Runs once per sheet row after its cells. The checks at the top stop the read before this row
     * is filtered. The finally block resets the per-row state whatever the outcome.
     */
    @Override
    public void endRow(int thisRow) throws HSSFUserException {
        // When topN is 0, an empty preview already matches, so the first row end stops the read.
        int limit = getPreviewResultSize();
        // When the preview already holds topN rows, the next row end stops reading, with or
        // without a filter. The current row is then not processed.
        if (this.topN == limit && params.getRuntimeFilter() == null) {
            // The row whose end triggers this is not filtered or written.
            throw new ExcelReadEndException();
        }

        if (this.topN == limit && params.getRuntimeFilter() != null) {
            throw new ExcelReadEndException();
        }
        // Rows at or below the header still reach the finally block, so their values are dropped
        // there.
        List<Map<String, Object>> filterRowList = null;
        try {
            // filterRow gets the row map, the filter, the entity and this handler as the result
            // content.
            if (null != params.getRuntimeEntity() && thisRow > headerRow) {
                // filterRow may return zero or several output rows for one sheet row.
                filterRowList = params.getFileSourceDomain().<Map<String, Object>>filterRow(thisRow, row, params.getRuntimeFilter(), params.getRuntimeEntity(), this);
                if (CollectionUtils.isNotEmpty(filterRowList)) {
                    for (Map<String, Object> filterRow : filterRowList) {
                        // Each filtered row is converted first. dealOneRow then counts it before
                        // the preview cap is checked, so a row the break drops is still counted
                        // there.
                        Object[] objects = AbstractDataSourceDomain.getOutputData(filterRow, params.getRuntimeEntity(), params.isPreview());
                        if (progressProcessor != null) {
                            progressProcessor.dealOneRow();
                        }
                        // Preview rows are collected in memory; all other rows are handed to the
                        // writer one by one.
                        if (params.isPreview()) {
                            // The topN cap is also checked inside one sheet row's results, so the
                            // preview never exceeds topN.
                            if (getPreviewResultSize() >= topN) {
                                break;
                            }
                            addPreviewResult(objects);
                        } else {
                            // Failures here are a DataSourcePersistenceException or an
                            // InterruptedException, caught below.
                            params.getDataSourceWriter().writeData(objects);
                            if (progressProcessor != null) {
                                progressProcessor.writeOneRow();
                                // The limit is checked after each written row, so the last row
                                // counted towards the limit is always written.
                                if (progressProcessor.isDataLimit()) {
                                    // Reaching the data limit ends reading right after the row
                                    // that hit it has been written.
                                    throw new ExcelReadEndException();
                                }
                            }
                        }
                    }
                }
            }
        } catch (DataSourcePersistenceException e) {
            // Wrapped so persistence failures can pass through the HSSFUserException signature of
            // endRow.
            throw new DataSourceExceptionHSSFUserException(e);
        } catch (InterruptedException e) {
            // An interrupted write also leaves endRow as an HSSFUserException, with the original
            // exception as its cause.
            throw new HSSFUserException(e);
        } finally {
            // Runs even on failure: it resets the row and drops any merged values cached for this
            // row index.
            row.clear();
            ThreadCache.getRow().clear();
            this.cacheRows.remove(thisRow);
        }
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
        // Header rows are not filtered out here, unlike the merge spreading below, so header
        // values reach row and are dropped at that row's end.
        if (thisColumn > -1) {
            // Merged values queued by earlier rows become this row's map, so they are present
            // before the row's own cells are added.
            Map<String, String> cacheRow = this.cacheRows.get(thisRow);
            // Only a row that an earlier merge reached has an entry. Other rows keep the map that
            // endRow emptied.
            if (cacheRow != null) {
                this.row = cacheRow;
            }
            // The first value for a column wins. A value already spread from a merge is not
            // overwritten by the blank cells it covers.
            if (!this.row.containsKey(colIndexAndNameMap.get(thisColumn))) {
                // For example, if a merge has already put "east" under "region", this row's own
                // blank cell for that column keeps "east".
                this.row.put(colIndexAndNameMap.get(thisColumn), comment);
            }
            //处理合并单元格
            String value = this.mergeCellsIndex.get(thisRow + "-" + thisColumn);

            // A cell that is not the first cell of a merge has no entry and is stored alone.
            if (StringUtils.isNotBlank(value)) {
                String[] arr = value.split("-");
                // Both bounds are inclusive, and the loops start at this cell, so cells above or
                // to the left of it are never touched.
                int maxR = Integer.parseInt(arr[0]);
                int maxC = Integer.parseInt(arr[1]);
                // Merges are spread only when they start after the header row. For example, "1-0"
                // -> "3-1" at row 1 fills columns 0 and 1 in row 1 now, and queues rows 2 and 3 in
                // cacheRows.
                for (int r = thisRow; r <= maxR && thisRow > headerRow; r++) {
                    // The header check is in the row loop's condition, so a merge starting at or
                    // before the header spreads nothing, not even into its own row.
                    for (int c = thisColumn; c <= maxC; c++) {
                        if (thisRow != r) {
                            // An existing cache map is reused, so several merges reaching the same
                            // later row combine.
                            Map<String, String> row = this.cacheRows.get(r);
                            if (row == null) {
                                row = new HashMap<String, String>(16);
                            }
                            row.put(colIndexAndNameMap.get(c), comment);
                            this.cacheRows.put(r, row);
                        } else {
                            // In the current row a merge's value overwrites columns to its right,
                            // while the first-value rule above keeps the covered cells' own blanks
                            // out.
                            this.row.put(colIndexAndNameMap.get(c), comment);
                        }
                    }
                }
            }
        }
    }
}
