/*
 * Wraps a cause with literal code 2215012, and getMessage returns the owner name passed in, in
 * place of the inherited message.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectDmoOwnerNoPermissionException extends SubjectPrepareDataException {

    private static final long serialVersionUID = -77149366602478361L;

    private String ownerName;
    
    public SubjectDmoOwnerNoPermissionException(Throwable e , String ownerName) {
        super(e, 2215012);
        this.ownerName = ownerName;
    }

    @Override
    public String getMessage() {
        return ownerName;
    }

}
