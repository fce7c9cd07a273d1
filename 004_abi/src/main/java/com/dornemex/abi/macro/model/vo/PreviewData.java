/*
 * Builds a preview table step by step. addField appends header names, and createRow appends a Row
 * and returns it, whose createColumn appends a Column for the caller to fill with setValue.
 * Fields, rows and columns are created lazily, so their getters return null before the first add.
 * totalRowCount is set separately and is never derived from the rows held.
 */
package com.dornemex.abi.macro.model.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PreviewData implements Serializable {

	private static final long serialVersionUID = -3357050936834894466L;

	private int totalRowCount;

	private List<String> fields;

	private List<Row> rows;
	
	private List<Integer> noPermFieldIndex;

	
	public List<Integer> getNoPermFieldIndex() {
		return noPermFieldIndex;
	}

	public void setNoPermFieldIndex(List<Integer> noPermFieldIndex) {
		this.noPermFieldIndex = noPermFieldIndex;
	}

	public int getTotalRowCount() {
		return totalRowCount;
	}

	public List<Row> getRows() {
		return rows;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setTotalRowCount(int totalRowCount) {
		this.totalRowCount = totalRowCount;
	}

	public void addField(String field) {
		if (fields == null) {
			fields = new ArrayList<String>();
		}
		fields.add(field);
	}

	/**
	 * The row is appended before it is returned, so columns added to it later show up in getRows,
	 * and rows keep their creation order.
	 */
	public Row createRow() {
		if (rows == null) {
			rows = new ArrayList<Row>();
		}
		Row row = new Row();
		rows.add(row);
		return row;
	}

	public static class Row {

		private List<Column> columns;

		public Column createColumn() {
			if (columns == null) {
				columns = new ArrayList<Column>();
			}
			Column column = new Column();
			columns.add(column);
			return column;
		}

		public List<Column> getColumns() {
			return columns;
		}

	}

	public static class Column {

		private Object value;

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

	}
}
