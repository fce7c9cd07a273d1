/*
 * Two placements for parallel measures, persisted by constant name; an unknown or null name reads
 * back as AtColumn.
 */
package com.dornemex.abi.core.model.analysis.longer;

public enum ParallelMeasureLayout {
	AtColumn, AtRow;

	public String toPersistance() {
		return this.name();
	}

	public static ParallelMeasureLayout fromPersistance(String name) {
		try {
			return ParallelMeasureLayout.valueOf(name);
		} catch (Exception ex) {
			return ParallelMeasureLayout.AtColumn;
		}
	}
}
