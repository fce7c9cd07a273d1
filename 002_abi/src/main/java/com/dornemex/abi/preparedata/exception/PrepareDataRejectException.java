/*
 * Carries code 2101025; getMessage returns the owner name given at construction in place of the
 * fixed "prepare data reject" text passed to super, or null if null was passed.
 */
package com.dornemex.abi.preparedata.exception;

public class PrepareDataRejectException extends PrepareDataException {

    private String ownerName;
    
    public PrepareDataRejectException(String ownerName) {
        super("prepare data reject", ErrorCode.SUBJECT_PREPARE_DATA_REJECT_EXCEPTION);
        this.ownerName = ownerName;
    }

    @Override
    public String getMessage() {
        return ownerName;
    }

    
}
