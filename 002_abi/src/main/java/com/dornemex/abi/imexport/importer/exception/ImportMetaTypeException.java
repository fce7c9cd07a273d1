/*
 * Signals that the descriptor's type differs from the requested MetaTypeEnum; carries error id
 * 9020003.
 */
package com.dornemex.abi.imexport.importer.exception;

import com.dornemex.abi.imexport.exception.ImExportException;

public class ImportMetaTypeException  extends ImExportException {

	private static final long serialVersionUID = -9217302767211693502L;

	public ImportMetaTypeException(){
        super(9020003);
    }
}
