/*
 * Describes a block of table cells by its first and last row and column, both ends inclusive, as
 * used for page regions and merged cells; all four fields start at 0 and can be changed freely.
 */
package com.dornemex.abi.export.common.model;

/**
 * 导出表格中的一个单元格区域（含首尾的行列坐标）
 */
public class RowColRange {

	private int fromRow;
	private int toRow;
	private int fromCol;
	private int toCol;

	public RowColRange() {
	}

	/**
	 * Rows come before columns in the arguments: new RowColRange(2, 5, 0, 3) covers rows 2 to 5
	 * and columns 0 to 3.
	 */
	public RowColRange(int fromRow, int toRow, int fromCol, int toCol) {
		this.fromRow = fromRow;
		this.toRow = toRow;
		this.fromCol = fromCol;
		this.toCol = toCol;
	}

	/**
	 * Copies the four coordinates, so later setter calls on either object do not affect the other.
	 */
	public RowColRange(RowColRange another) {
		this(another.fromRow, another.toRow, another.fromCol, another.toCol);
	}

	public int getFromRow() {
		return fromRow;
	}

	public void setFromRow(int fromRow) {
		this.fromRow = fromRow;
	}

	public int getToRow() {
		return toRow;
	}

	public void setToRow(int toRow) {
		this.toRow = toRow;
	}

	public int getFromCol() {
		return fromCol;
	}

	public void setFromCol(int fromCol) {
		this.fromCol = fromCol;
	}

	public int getToCol() {
		return toCol;
	}

	public void setToCol(int toCol) {
		this.toCol = toCol;
	}
}
