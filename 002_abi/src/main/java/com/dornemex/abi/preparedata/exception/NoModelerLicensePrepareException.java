/*
 * Raised with no cause or message, carrying only NO_QING_MODELER_LICENSE as its code.
 */
package com.dornemex.abi.preparedata.exception;

public class NoModelerLicensePrepareException extends PrepareDataException{

    public NoModelerLicensePrepareException() {
        super(ErrorCode.NO_QING_MODELER_LICENSE);
    }

}
