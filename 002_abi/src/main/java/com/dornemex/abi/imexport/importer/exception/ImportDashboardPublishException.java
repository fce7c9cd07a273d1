/*
 * Wraps a failure while publishing an imported dashboard, with a fixed message and error id
 * 9002008.
 */
package com.dornemex.abi.imexport.importer.exception;

import com.dornemex.abi.imexport.exception.ImExportException;

public class ImportDashboardPublishException  extends ImExportException {

	private static final long serialVersionUID = 1L;

	public ImportDashboardPublishException(Throwable e){
        super("import dashboard publish error",e, 9002008);
    }
}
