/*
 * Base for code import handlers: it holds the shared import context and provides empty finish and
 * cancel, so a subclass overrides only the steps it needs.
 */
package com.dornemex.abi.codelibrary.imexport.handler;

import com.dornemex.abi.codelibrary.dao.CodeLibDao;
import com.dornemex.abi.codelibrary.imexport.base.IImportHandler;
import com.dornemex.abi.codelibrary.imexport.model.CodeData;
import com.dornemex.abi.codelibrary.imexport.model.CodeMeta;
import com.dornemex.abi.codelibrary.imexport.model.ImportContext;
import com.dornemex.abi.codelibrary.imexport.model.ImportItem;

public abstract class AbstractCodeImportHandler implements IImportHandler<CodeMeta, CodeData> {

	protected final ImportContext importContext;

	private CodeLibDao codeLibDao;

	public AbstractCodeImportHandler(ImportContext importContext) {
		this.importContext = importContext;
	}

	protected CodeLibDao getCodeLibDao() {
		// Built from the context's database executor on first use and then reused, so all DAO work
		// of one handler shares that executor.
		if (this.codeLibDao == null) {
			this.codeLibDao = new CodeLibDao(this.importContext.getDbExecutor());
		}
		return this.codeLibDao;
	}

	@Override
	public void finish(ImportItem<CodeMeta, CodeData> importItem) {
		return;
	}

	@Override
	public void cancel(ImportItem<CodeMeta, CodeData> importItem) {
		return;
	}

}
