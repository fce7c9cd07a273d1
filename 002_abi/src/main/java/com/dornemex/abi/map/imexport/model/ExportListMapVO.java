/*
 * Read-only holder for a list of exported map models; it has no setter.
 */
package com.dornemex.abi.map.imexport.model;

import java.util.List;

/**
 * 
 * <pre>
 * Description: 导出的mapList
 * </pre>
 */

public class ExportListMapVO {

	private List<ExportMapModel> exportMaps;

	public List<ExportMapModel> getExportMaps() {
		return exportMaps;
	}
}
