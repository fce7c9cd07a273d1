/*
 * Signals that the package's first zip entry is not the package-meta.xml descriptor; carries error
 * id 9020002.
 */
package com.dornemex.abi.imexport.importer.exception;

import com.dornemex.abi.imexport.exception.ImExportException;

public class ImportMetaFileException  extends ImExportException {

	private static final long serialVersionUID = -9217302767211693502L;

	public ImportMetaFileException(){
        super(9020002);
    }
}
