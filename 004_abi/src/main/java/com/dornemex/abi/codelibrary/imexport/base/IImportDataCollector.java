package com.dornemex.abi.codelibrary.imexport.base;

/**
 * @ClassName IImportDataCollector
 * @Description 导入数据收集器，导入预览时构建待导入项数据
 */
public interface IImportDataCollector<Meta, Data> {

	/**
	 * Builds the data for one pending item in the import preview from its meta.
	 */
	public Data collect(Meta meta);
}
