/*
 * Names used inside an exported map package: the map element tag and the entry names for the
 * group, map, model, SVG and config XML files, plus the background image and thumbnail.
 */
package com.dornemex.abi.map.imexport.model;

/**
 * 
 * <pre>
 * Description: 导出时的xml文件名
 * </pre>
 */

public class ExportConstant {

	public static final String MAP = "map";

	// 文件名xxx.xml
	public static final String FILE_MAP_GROUP_XML = "qing-map-group.xml";

	// 文件名xxx.xml
	public static final String FILE_MAP_XML = "qing-map.xml";

	public static final String FILE_MAP_BACKGROUND_IMAGE = "qing-map-background-image";

	public static final String FILE_MAP_MODEL_XML = "qing-map-model.xml";

	public static final String FILE_MAP_SVG_XML = "qing-map-svg.xml";

	public static final String FILE_MAP_CONFIG_XML = "qing-map-config.xml";

	public static final String FILE_MAP_THUMBNAIL = "qing-map-thumbnail";

}
