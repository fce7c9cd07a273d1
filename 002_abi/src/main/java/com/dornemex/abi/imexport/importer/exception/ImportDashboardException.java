/*
 * Wraps a failure during dashboard import as its cause, with a fixed message and error id 9002008.
 */
package com.dornemex.abi.imexport.importer.exception;

import com.dornemex.abi.imexport.exception.ImExportException;

public class ImportDashboardException  extends ImExportException {

	private static final long serialVersionUID = 1L;

	public ImportDashboardException(Throwable e){
        super("import dashboard error",e, 9002008);
    }
}
