/*
 * Names the zip entries of a dashboard publish. The first two methods take the publish prefix
 * path, and the rest return names with no prefix.
 */
package com.dornemex.abi.manage.imexport.model.po;

/**
 * 导出仪表板发布内容时，各发布目标在压缩包中的文件名（与导入时的收集器名称一致）
 */
public interface IDashboardExportFilePathGetter {

	String getDsbRefInfoPath(String publishPrefixPath);

	String getDsbModelPath(String publishPrefixPath);

	String getSchemaPropertyFileNameInZip();

	String getSchemaFileNameInZip();

	String getPictureFileInZip();

	String getPicturePropertyFileNameInZip();

	String getUnsupportedSourcePropertyFileNameInZip();
}
