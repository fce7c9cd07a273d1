/*
 * Wraps a meta parsing failure as its cause, under a fixed message and error id 9020004.
 */
package com.dornemex.abi.imexport.importer.exception;

import com.dornemex.abi.imexport.exception.ImExportException;

public class MetaParseException  extends ImExportException {

	private static final long serialVersionUID = 1L;

	public MetaParseException(Throwable e){
        super("parse meta error",e, 9020004);
    }
}
