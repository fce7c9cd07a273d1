/*
 * Wraps a subject import failure as its cause, with a fixed message and error id 9020005.
 */
package com.dornemex.abi.imexport.importer.exception;

import com.dornemex.abi.imexport.exception.ImExportException;

public class ImportSubjectException  extends ImExportException {

	private static final long serialVersionUID = 1L;

	public ImportSubjectException(Throwable e){
        super("import subject error",e, 9020005);
    }
}
