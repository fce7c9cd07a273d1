/*
 * Contract for applying one import item: handle performs the import, and the handlers here use
 * finish and cancel for file cleanup afterwards.
 */
package com.dornemex.abi.codelibrary.imexport.base;

import com.dornemex.abi.codelibrary.imexport.model.ImportItem;
import com.dornemex.abi.common.exception.AbstractException;

/**
 * @ClassName IImportHandler
 * @Description 导入执行器
 */
public interface IImportHandler<Meta, Data> {

	public void handle(ImportItem<Meta, Data> importItem) throws AbstractException;

	public void finish(ImportItem<Meta, Data> importItem);

	public void cancel(ImportItem<Meta, Data> importItem);
}
