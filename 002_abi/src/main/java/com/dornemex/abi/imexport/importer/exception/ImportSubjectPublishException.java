/*
 * Wraps a failure while publishing an imported subject, with fixed message and error id 9002007.
 */
package com.dornemex.abi.imexport.importer.exception;

import com.dornemex.abi.imexport.exception.ImExportException;

public class ImportSubjectPublishException  extends ImExportException {

	private static final long serialVersionUID = 1L;

	public ImportSubjectPublishException(Throwable e){
        super("import subject publish error",e, 9002007);
    }
}
