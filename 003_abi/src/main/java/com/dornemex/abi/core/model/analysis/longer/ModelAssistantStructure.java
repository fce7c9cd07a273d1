/*
 * Holds derived layout data for an analysis: the fields placed as row, column and cell dimensions,
 * the measure fields, how many measures go to cells and to each axis, and whether axis measures
 * sit on rows or columns. The class only stores values and computes one thing itself, the total
 * axis count. Lists are kept by reference, as passed in. The count and index getters throw
 * NullPointerException until the matching list setter has been called, so the setters must run
 * first.
 */
package com.dornemex.abi.core.model.analysis.longer;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;

import java.util.List;

public class ModelAssistantStructure {

	private List<AnalyticalField> _rowDimensionFields;
	private List<AnalyticalField> _columnDimensionFields;
	private List<AnalyticalField> _cellDimensionFields;

	private List<AnalyticalField> _measureFields;
	/**
	 * Set on its own, separately from the axis counts.
	 */
	private int _measureFieldCountForCell;
	/**
	 * Not set directly; it is always the sum written by setMeasureFieldCountForXYAxis.
	 */
	private int _measureFieldCountForAxis;
	private int _measureFieldCountForYAxis;
	private int _measureFieldCountForXAxis;

	/**
	 * Both flags default to false and are only changed together by setAxisMeasureAtRowAndColumn.
	 */
	private boolean _isAxisMeasureAtRow;
	private boolean _isAxisMeasureAtColumn;

	public void setRowDimensionFields(List<AnalyticalField> fields) {
		this._rowDimensionFields = fields;
	}

	public List<AnalyticalField> getRowDimensionFields() {
		return _rowDimensionFields;
	}

	/**
	 * Throws NullPointerException if setRowDimensionFields has not been called or was given null;
	 * the other count methods behave the same way.
	 */
	public int getRowDimensionFieldCount() {
		return _rowDimensionFields.size();
	}

	public AnalyticalField getRowDimensionField(int idx) {
		return _rowDimensionFields.get(idx);
	}

	public void setColumnDimensionFields(List<AnalyticalField> fields) {
		this._columnDimensionFields = fields;
	}

	public List<AnalyticalField> getColumnDimensionFields() {
		return _columnDimensionFields;
	}

	public int getColumnDimensionFieldCount() {
		return _columnDimensionFields.size();
	}

	public AnalyticalField getColumnDimensionField(int idx) {
		return _columnDimensionFields.get(idx);
	}

	public void setCellDimensionFields(List<AnalyticalField> fields) {
		this._cellDimensionFields = fields;
	}

	public List<AnalyticalField> getCellDimensionFields() {
		return _cellDimensionFields;
	}

	public int getCellDimensionFieldCount() {
		return _cellDimensionFields.size();
	}

	public void setMeasureFields(List<AnalyticalField> fields) {
		this._measureFields = fields;
	}

	public List<AnalyticalField> getMeasureFields() {
		return _measureFields;
	}

	/**
	 * indexAtMeasure is a position in the measure list, not in any dimension list.
	 */
	public AnalyticalField getMeasureField(int indexAtMeasure) {
		return _measureFields.get(indexAtMeasure);
	}

	public int getMeasureFieldCountForCell() {
		return _measureFieldCountForCell;
	}

	public void setMeasureFieldCountForCell(int count) {
		_measureFieldCountForCell = count;
	}

	public int getMeasureFieldCountForAxis() {
		return _measureFieldCountForAxis;
	}

	public int getMeasureFieldCountForYAxis() {
		return _measureFieldCountForYAxis;
	}

	public int getMeasureFieldCountForXAxis() {
		return _measureFieldCountForXAxis;
	}

	/**
	 * Note the argument order is x then y. For example, xCount 2 and yCount 3 give an X count of
	 * 2, a Y count of 3 and an axis total of 5.
	 */
	public void setMeasureFieldCountForXYAxis(int xCount, int yCount) {
		_measureFieldCountForYAxis = yCount;
		_measureFieldCountForXAxis = xCount;
		_measureFieldCountForAxis = yCount + xCount;
	}

	public void setAxisMeasureAtRowAndColumn(boolean isAxisMeasureAtRow, boolean isAxisMeasureAtColumn) {
		_isAxisMeasureAtRow = isAxisMeasureAtRow;
		_isAxisMeasureAtColumn = isAxisMeasureAtColumn;
	}

	public boolean isAxisMeasureAtRow() {
		return _isAxisMeasureAtRow;
	}

	public boolean isAxisMeasureAtColumn() {
		return _isAxisMeasureAtColumn;
	}

}
