/*
 * Splits a full table model into fixed-size batches of data rows. buildCache runs first: it
 * removes grand total rows and their values from the full model, keeps them apart in the cache,
 * and computes where each batch starts in the remaining rows. sliceBatch then builds a new model
 * for one batch from that cache, adds the grand totals only to the last batch, and recomputes
 * row-dimension merge blocks for that batch's rows. computeMergeContinuation tells a later batch
 * how many of its leading rows continue a merge that began in the previous batch.
 */
package com.dornemex.abi.core.model.exhibition.square.table;

import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 *  从完整的 TableChartModel 中按批切片。
 */
public class SquareTableBatchSlicer {

    /**
     * 默认每批最大数据行数
     */
    public static final int DEFAULT_BATCH_SIZE = 5000;

    /**
     * 构建批次缓存：分离数据行与总计行，并计算批次边界。
     *
     * @param fullModel 完整模型
     * @param batchSize 每批最大数据行数
     * @return 批次缓存
     */
    public static SquareTablePageCache buildCache(TableChartModel fullModel, int batchSize) {
        long startTime = System.currentTimeMillis();
        SquareTablePageCache cache = new SquareTablePageCache();

        // Split data rows and grand total rows
        List<HeaderDef> dataRows = new ArrayList<>();
        List<HeaderDef> grandTotalRows = new ArrayList<>();
        List<Object[]> grandTotalValues = new ArrayList<>();
        // Values are matched to rows by index, so the values for row i are allValues[i].
        Object[][] allValues = fullModel.getValues();

        // A total row whose index lies past the end of allValues is kept without a value entry, so
        // grandTotalValues can end up shorter than grandTotalRows.
        for (int i = 0; i < fullModel.getRows().size(); i++) {
            HeaderDef row = fullModel.getRows().get(i);
            if (row.isTotal()) {
                grandTotalRows.add(row);
                if (allValues != null && i < allValues.length) {
                    grandTotalValues.add(allValues[i]);
                }
            } else {
                dataRows.add(row);
            }
        }

        // Build data-only values array
        Object[][] dataValues = null;
        if (allValues != null) {
            dataValues = new Object[dataRows.size()][];
            int dataIdx = 0;
            // A second pass over the same rows in the same order keeps dataValues aligned with
            // dataRows; it expects allValues to have an entry at every non-total row index.
            for (int i = 0; i < fullModel.getRows().size(); i++) {
                if (!fullModel.getRows().get(i).isTotal()) {
                    dataValues[dataIdx++] = allValues[i];
                }
            }
        }

        // Update fullModel to only contain data rows/values
        fullModel.setRows(dataRows);
        // The model passed in is changed in place: afterwards it holds only data rows and their
        // values, and the grand totals exist only in the cache.
        fullModel.setValues(dataValues);
        cache.setFullModel(fullModel);
        cache.setGrandTotalRows(grandTotalRows);
        cache.setGrandTotalValues(grandTotalValues);

        int totalDataRows = dataRows.size();
        // Ceiling division; for example, 12001 rows with a batchSize of 5000 gives (12001 + 4999)
        // / 5000 = 3 batches. batchSize must be positive, since 0 divides by zero.
        int totalBatches = (totalDataRows + batchSize - 1) / batchSize;
        // Even with no data rows there is one batch, so a last batch always exists to carry the
        // grand totals.
        if (totalBatches == 0) {
            totalBatches = 1;
        }

        // Compute batch boundaries
        int[] boundaries = new int[totalBatches + 1];
        // boundaries[i] is the first row of batch i and boundaries[i + 1] is its exclusive end;
        // for the example above they are 0, 5000, 10000 and 12001, and with no rows they are 0 and
        // 0.
        for (int i = 0; i <= totalBatches; i++) {
            boundaries[i] = Math.min(i * batchSize, totalDataRows);
        }
        cache.setPageBoundaries(boundaries);
        cache.setPageSize(batchSize);
        // Batches built here never repeat subtotal rows, so this count is zero.
        cache.setTotalDuplicatedSubtotals(0);

        LogUtil.info("SquareTableBatchSlicer buildCache cost:" + (System.currentTimeMillis() - startTime)
        		+ ", dataRows=" + totalDataRows + ", batches=" + totalBatches);
        return cache;
    }

    /**
     * 从缓存中切出第 batchIndex 批数据（0-based）。
     *
     * @param cache 批次缓存
     * @param batchIndex 批次索引 (0-based)
     * @return 该批的 TableChartModel
     */
    public static TableChartModel sliceBatch(SquareTablePageCache cache, int batchIndex) {
    	long startTime = System.currentTimeMillis();
        TableChartModel fullModel = cache.getFullModel();
        int[] boundaries = cache.getPageBoundaries();
        int totalBatches = cache.getTotalPages();

        // Out-of-range indexes are clamped instead of rejected: with 3 batches, -1 reads batch 0
        // and 7 reads batch 2.
        if (batchIndex < 0) batchIndex = 0;
        if (batchIndex >= totalBatches) batchIndex = totalBatches - 1;

        int start = boundaries[batchIndex];
        int end = boundaries[batchIndex + 1];
        // Computed after clamping, so any index at or past the last batch also receives the grand
        // total rows.
        boolean isLastBatch = (batchIndex == totalBatches - 1);

        List<HeaderDef> fullRows = fullModel.getRows();
        Object[][] fullValues = fullModel.getValues();

        // Slice data rows
        List<HeaderDef> batchRows = new ArrayList<>();
        List<Object[]> batchValuesList = new ArrayList<>();

        for (int i = start; i < end; i++) {
            batchRows.add(fullRows.get(i));
            // Values for rows beyond the end of fullValues are skipped, so the batch's values
            // array can be shorter than its row list.
            if (fullValues != null && i < fullValues.length) {
                batchValuesList.add(fullValues[i]);
            }
        }

        // Append grand total rows to last batch only
        if (isLastBatch) {
            // Grand totals follow the batch's data rows in their original order; value i is added
            // only if one was kept for total row i.
            for (int i = 0; i < cache.getGrandTotalRows().size(); i++) {
                batchRows.add(cache.getGrandTotalRows().get(i));
                if (i < cache.getGrandTotalValues().size()) {
                    batchValuesList.add(cache.getGrandTotalValues().get(i));
                }
            }
        }

        // Build slice TableChartModel
        TableChartModel batchModel = new TableChartModel();
        batchModel.setRows(batchRows);
        // Columns, dimension names, group depth, measure placement and warning are handed over as
        // the full model's own objects.
        batchModel.setColumns(fullModel.getColumns());
        batchModel.setValues(batchValuesList.toArray(new Object[batchValuesList.size()][]));
        batchModel.setRowDimNames(fullModel.getRowDimNames());
        batchModel.setColDimNames(fullModel.getColDimNames());
        batchModel.setGroupDepth(fullModel.getGroupDepth());
        batchModel.setMeasurePlacement(fullModel.getMeasurePlacement());
        batchModel.setWarning(fullModel.getWarning());

        // Compute row dim merge blocks for this batch
        batchModel.setRowDimMergeBlocks(fullModel.getRowDimMergeBlocks());
        // The full model's merge blocks remain on the batch only when no dimension column count
        // can be found; otherwise they are replaced below.
        List<int[]> fullMergeBlocks = fullModel.getRowDimMergeBlocks();
        // The dimension column count is one more than the largest column index found in block[2];
        // for example, blocks whose third entries are 0, 1 and 1 give 2. Without blocks, it falls
        // back to the dimension count of the first full row.
        int nDimCols = 0;
        if (fullMergeBlocks != null && !fullMergeBlocks.isEmpty()) {
            for (int[] block : fullMergeBlocks) {
                if (block[2] >= nDimCols) {
                    nDimCols = block[2] + 1;
                }
            }
        } else if (fullRows != null && !fullRows.isEmpty()) {
            nDimCols = SquareTablePaginator.getDimensionCount(fullRows.get(0));
        }
        // Blocks are recomputed over batchRows alone, including the grand totals on the last
        // batch, so each merge spans only rows inside this batch.
        if (nDimCols > 0) {
            batchModel.setRowDimMergeBlocks(
                SquareTablePaginator.computeRowDimMergeBlocks(batchRows, nDimCols));
        }

        // Set merge continuation for pages after the first
        if (batchIndex > 0 && nDimCols > 0) {
            int[] mergeCont = computeMergeContinuation(cache, start, end, nDimCols);
            batchModel.setMergeContinuation(mergeCont);
        }
        
        LogUtil.info("SquareTableBatchSlicer sliceBatch cost:" + (System.currentTimeMillis() - startTime)
        		+ ", batchIndex=" + batchIndex);

        return batchModel;
    }

    /**
     * 计算前一批末行与本批首行之间的维度列连续合并信息。
     *
     * @param cache 批次缓存
     * @param batchStart 本批起始下标（相对于全量行集）
     * @param batchEnd 本批结束下标（exclusive，相对于全量行集）
     * @param nDimCols 维度列数
     * @return 每列的连续计数数组，无连续时返回 null
     */
    static int[] computeMergeContinuation(SquareTablePageCache cache, int batchStart, int batchEnd, int nDimCols) {
        // The first batch has no previous row to continue from.
        if (batchStart <= 0) return null;

        List<HeaderDef> fullRows = cache.getFullModel().getRows();
        // Index batchStart - 1 is the last row of the previous batch within the full data row
        // list.
        HeaderDef prevLastRow = fullRows.get(batchStart - 1);

        // Skip subtotal/grand total rows
        if (prevLastRow.isSubtotal() || prevLastRow.isTotal()) {
            return null;
        }

        int[] result = new int[nDimCols];
        boolean hasContinuation = false;

        // For each dimension column d, counts the leading rows of this batch that pass
        // arePrefixCellsEqual against the previous batch's last row at d, stopping at the first
        // row that fails or at batchEnd; for example, if rows batchStart and batchStart + 1 pass
        // and batchStart + 2 fails, result[d] is 2.
        for (int d = 0; d < nDimCols; d++) {
            if (batchStart < fullRows.size() &&
                SquareTablePaginator.arePrefixCellsEqual(prevLastRow, fullRows.get(batchStart), d)) {
                // Count consecutive rows from batchStart that share the same prefix
                int count = 0;
                for (int r = batchStart; r < batchEnd && r < fullRows.size(); r++) {
                    if (SquareTablePaginator.arePrefixCellsEqual(prevLastRow, fullRows.get(r), d)) {
                        count++;
                    } else {
                        break;
                    }
                }
                result[d] = count;
                if (count > 0) {
                    hasContinuation = true;
                }
            } else {
                result[d] = 0;
            }
        }

        // Returns null rather than an all-zero array when every count is 0.
        return hasContinuation ? result : null;
    }
}
