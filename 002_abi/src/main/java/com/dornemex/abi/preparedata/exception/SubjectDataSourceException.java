/*
 * Wraps a cause under SUBJECT_DATA_SOURCE, 2101009, the general data-source code of the subject
 * block.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectDataSourceException extends SubjectPrepareDataException {
    
    private static final long serialVersionUID = 2134625908276503762L;

    public SubjectDataSourceException(Throwable e) {
        super(e, ErrorCode.SUBJECT_DATA_SOURCE); 
    }

}
