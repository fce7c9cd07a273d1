/*
 * Holds macro values as a table of column names, rows given as lists of objects, and a list of
 * integer field indexes flagged as lacking permission. All three stay null until set, and the
 * class serializes under a fixed version id.
 */
package com.dornemex.abi.macro.model.vo;

import java.io.Serializable;
import java.util.List;

public class MacroValue implements Serializable {

	private static final long serialVersionUID = 159789470551602357L;

	/**
	 * Package-private, so code in this package can read or replace both table fields without the
	 * accessors.
	 */
	List<String> columnNames;

	List<List<Object>> columnValues;

	private List<Integer> noPermFieldIndex;

	public List<Integer> getNoPermFieldIndex() {
		return noPermFieldIndex;
	}

	public void setNoPermFieldIndex(List<Integer> noPermFieldIndex) {
		this.noPermFieldIndex = noPermFieldIndex;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(List<String> columnNames) {
		this.columnNames = columnNames;
	}

	public List<List<Object>> getColumnValues() {
		return columnValues;
	}

	public void setColumnValues(List<List<Object>> columnValues) {
		this.columnValues = columnValues;
	}
}
