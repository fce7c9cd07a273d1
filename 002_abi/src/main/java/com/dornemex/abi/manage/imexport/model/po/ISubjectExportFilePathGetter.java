/*
 * Names the zip entries of a subject publish. The schema methods take the publish prefix, and the
 * qs and model methods do not.
 */
package com.dornemex.abi.manage.imexport.model.po;

/**
 * 导出主题发布内容时，各发布目标在压缩包中的文件名（与导入时的收集器名称一致）
 */
public interface ISubjectExportFilePathGetter {

	String getSchemaPropertyFilePathInZip(String publishPrefixPath);

	String getSchemaFilePathInZip(String publishPrefixPath);

	String getQsFilePropertyFileNameInZip();

	String getQsFileNameInZip();

	String getBoxModelFileNameInZip();
}
