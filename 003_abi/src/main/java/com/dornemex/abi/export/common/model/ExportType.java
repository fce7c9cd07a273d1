/*
 * Lists the export formats and maps a name to one of them.
 */
package com.dornemex.abi.export.common.model;

public enum ExportType {
	EXCEL, PNG, PDF;
	
	/**
	 * Matches case-insensitively and returns null for a null or unmatched name.
	 */
	public static ExportType getExportType(String name) {
		if (EXCEL.name().equalsIgnoreCase(name)) {
			return EXCEL;
		} else if (PNG.name().equalsIgnoreCase(name)) {
			return PNG;
		} else if (PDF.name().equalsIgnoreCase(name)) {
			return PDF;
		}
		return null;
	}
	
}
