/*
 * Handler for items that are to be skipped: handle returns at once, and finish and cancel are the
 * inherited empty ones, so this handler writes no file and no row.
 */
package com.dornemex.abi.codelibrary.imexport.handler;

import com.dornemex.abi.codelibrary.imexport.model.CodeData;
import com.dornemex.abi.codelibrary.imexport.model.CodeMeta;
import com.dornemex.abi.codelibrary.imexport.model.ImportContext;
import com.dornemex.abi.codelibrary.imexport.model.ImportItem;
import com.dornemex.abi.common.exception.AbstractException;

/**
 * @ClassName IgnoreCodeImportHandler
 * @Description 忽略执行器
 */
public class IgnoreCodeImportHandler extends AbstractCodeImportHandler {

	public IgnoreCodeImportHandler(ImportContext importContext) {
		super(importContext);
	}

	@Override
	public void handle(ImportItem<CodeMeta, CodeData> importItem) throws AbstractException {
		return;
	}

}
