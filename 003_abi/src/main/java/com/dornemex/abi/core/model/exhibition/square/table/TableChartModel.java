/*
 * Holds a built table chart: row and column headers, a grid of cell values, dimension names, merge
 * blocks, and lazy-load and page state. The transient fields keep unfiltered row and column
 * combos, their labels, and measure snapshots, which Java serialization leaves out.
 * needAutoLazyLoad works out a rough cell count from the headers, dimension names and value grid.
 * isEqualTo compares only rows, columns, values and warning, so two models that differ only in
 * page or lazy-load state count as equal.
 */
package com.dornemex.abi.core.model.exhibition.square.table;

import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.model.analysis.square.chart.property.TableChartProperty;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TableChartModel extends AbstractChartModel {
	
	/**
	 * needAutoLazyLoad returns true only when its estimate is strictly greater than this, so a
	 * count of exactly 500000 does not trigger it.
	 */
	private static final long AUTO_LAZY_LOAD_THRESHOLD = 500000L;
	
	/**
	 * Both header lists start empty rather than null, but a setter can replace them with null, and
	 * needAutoLazyLoad treats null as size zero.
	 */
	private List<HeaderDef> rows = new ArrayList<HeaderDef>();
	
	private List<HeaderDef> columns = new ArrayList<HeaderDef>();
	
	/**
	 * needAutoLazyLoad takes the length of the first row as the value column count for the whole
	 * grid.
	 */
	private Object[][] values;
	
	private List<String> rowDimNames;
	private List<String> colDimNames;
	private int groupDepth;
	/**
	 * Stays -1 until setMeasureCellIndex assigns a value.
	 */
	private int measureCellIndex = -1;
	private String measurePlacement;
	private String warning;
	
	private List<int[]> rowDimMergeBlocks = new ArrayList<int[]>();
	
	private boolean lazyLoad;
	private boolean hasMore;
	private int[] mergeContinuation;
	
	/**
	 * Page fields are stored as given, and nothing here checks that pageIndex, pageSize and
	 * totalPages agree with totalDataRows.
	 */
	private boolean paginated;
	private int totalDataRows;
	private int pageIndex;
	private int pageSize;
	private int totalPages;
	private String cacheKey;
	
	/**
	 * Transient, so Java serialization skips these and they come back null after deserialization.
	 */
	private transient List<CompositeKey> unfilteredRowCombos;
	private transient List<CompositeKey> unfilteredColCombos;
	private transient Map<CompositeKey, BigDecimal[]> measureValueSnapshot;
	private transient TableChartProperty.HeaderFilterConfig headerFilterConfig;

	private transient List<String[]> unfilteredRowLabels;
	private transient List<String[]> unfilteredColLabels;
	private transient Map<CompositeKey, String[]> formattedMeasureSnapshot;
	
	
	public List<HeaderDef> getRows() {
		return rows;
	}
	
	
	public void setRows(List<HeaderDef> rows) {
		this.rows = rows;
	}
	
	
	public List<HeaderDef> getColumns() {
		return columns;
	}
	
	
	public void setColumns(List<HeaderDef> columns) {
		this.columns = columns;
	}
	
	
	public Object[][] getValues() {
		return values;
	}
	
	
	public void setValues(Object[][] values) {
		this.values = values;
	}
	
	
	public List<String> getRowDimNames() {
		return rowDimNames;
	}
	
	
	public void setRowDimNames(List<String> rowDimNames) {
		this.rowDimNames = rowDimNames;
	}
	
	
	public List<String> getColDimNames() {
		return colDimNames;
	}
	
	
	public void setColDimNames(List<String> colDimNames) {
		this.colDimNames = colDimNames;
	}
	
	
	public int getGroupDepth() {
		return groupDepth;
	}
	
	
	public void setGroupDepth(int groupDepth) {
		this.groupDepth = groupDepth;
	}
	
	
	public int getMeasureCellIndex() {
		return measureCellIndex;
	}
	
	
	public void setMeasureCellIndex(int measureCellIndex) {
		this.measureCellIndex = measureCellIndex;
	}
	
	
	public String getMeasurePlacement() {
		return measurePlacement;
	}
	
	
	public void setMeasurePlacement(String measurePlacement) {
		this.measurePlacement = measurePlacement;
	}
	
	
	public String getWarning() {
		return warning;
	}
	
	
	public void setWarning(String warning) {
		this.warning = warning;
	}
	
	
	public List<int[]> getRowDimMergeBlocks() {
		return rowDimMergeBlocks;
	}
	
	
	public void setRowDimMergeBlocks(List<int[]> rowDimMergeBlocks) {
		this.rowDimMergeBlocks = rowDimMergeBlocks;
	}
	
	
	public boolean isPaginated() {
		return paginated;
	}
	
	
	public void setPaginated(boolean paginated) {
		this.paginated = paginated;
	}
	
	
	public int getTotalDataRows() {
		return totalDataRows;
	}
	
	
	public void setTotalDataRows(int totalDataRows) {
		this.totalDataRows = totalDataRows;
	}
	
	
	public int getPageIndex() {
		return pageIndex;
	}
	
	
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	
	
	public int getPageSize() {
		return pageSize;
	}
	
	
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	
	public int getTotalPages() {
		return totalPages;
	}
	
	
	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}
	
	
	public String getCacheKey() {
		return cacheKey;
	}
	
	
	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	public boolean isLazyLoad() {
		return lazyLoad;
	}

	public void setLazyLoad(boolean lazyLoad) {
		this.lazyLoad = lazyLoad;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public int[] getMergeContinuation() {
		return mergeContinuation;
	}

	public void setMergeContinuation(int[] mergeContinuation) {
		this.mergeContinuation = mergeContinuation;
	}


	/**
	 * Sums row header cells, column header cells and value cells. For example, 1000 rows with 2
	 * row dims, 50 columns with 1 col dim and 400 value columns gives 2000 + 50 + 400000 = 402050,
	 * so this returns false. With 1300 rows it gives 2600 + 50 + 520000 = 522650, so this returns
	 * true.
	 */
	public boolean needAutoLazyLoad() {
		int nRows = rows != null ? rows.size() : 0;
		int nCols = columns != null ? columns.size() : 0;
		int nRowDims = rowDimNames != null ? rowDimNames.size() : 0;
		int nColDims = colDimNames != null ? colDimNames.size() : 0;
		int nValueCols = 0;
		// A null or empty grid, or a null first row, leaves the value column count at zero.
		if (values != null && values.length > 0 && values[0] != null) {
			nValueCols = values[0].length;
		}

		// The casts make each product long, so large row counts cannot overflow int.
		long cellCount = (long) nRows * nRowDims + (long) nCols * nColDims + (long) nRows * nValueCols;
		// With rows present but no row dims, no value columns and no column header cells, every
		// product is zero. The row count alone is then used, so 600000 bare rows still exceed the
		// threshold.
		if (cellCount == 0 && nRows > 0) {
			cellCount = nRows;
		}
		return cellCount > AUTO_LAZY_LOAD_THRESHOLD;
	}

	public List<CompositeKey> getUnfilteredRowCombos() {
		return unfilteredRowCombos;
	}

	public void setUnfilteredRowCombos(List<CompositeKey> v) {
		this.unfilteredRowCombos = v;
	}

	public List<CompositeKey> getUnfilteredColCombos() {
		return unfilteredColCombos;
	}

	public void setUnfilteredColCombos(List<CompositeKey> v) {
		this.unfilteredColCombos = v;
	}

	public Map<CompositeKey, BigDecimal[]> getMeasureValueSnapshot() {
		return measureValueSnapshot;
	}

	public void setMeasureValueSnapshot(Map<CompositeKey, BigDecimal[]> v) {
		this.measureValueSnapshot = v;
	}

	public TableChartProperty.HeaderFilterConfig getHeaderFilterConfig() {
		return headerFilterConfig;
	}

	public void setHeaderFilterConfig(TableChartProperty.HeaderFilterConfig v) {
		this.headerFilterConfig = v;
	}

	public List<String[]> getUnfilteredRowLabels() {
		return unfilteredRowLabels;
	}

	public void setUnfilteredRowLabels(List<String[]> v) {
		this.unfilteredRowLabels = v;
	}

	public List<String[]> getUnfilteredColLabels() {
		return unfilteredColLabels;
	}

	public void setUnfilteredColLabels(List<String[]> v) {
		this.unfilteredColLabels = v;
	}

	public Map<CompositeKey, String[]> getFormattedMeasureSnapshot() {
		return formattedMeasureSnapshot;
	}

	public void setFormattedMeasureSnapshot(Map<CompositeKey, String[]> v) {
		this.formattedMeasureSnapshot = v;
	}

	/**
	 * A null argument or another type fails the instanceof test and gives false. Values are
	 * compared with Arrays.deepEquals, so nested rows are compared element by element.
	 */
	@Override
	public boolean isEqualTo(Object obj) {
		if (!(obj instanceof TableChartModel)) {
			return false;
		}
		TableChartModel another = (TableChartModel) obj;
		return isListEqualEachOther(rows, another.rows) 
				&& isListEqualEachOther(columns, another.columns)
				&& Arrays.deepEquals(values, another.values) 
				&& isEqualEachOther(warning, another.warning);
	}
}
