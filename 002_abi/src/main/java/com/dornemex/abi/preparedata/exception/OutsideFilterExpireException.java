/*
 * A subject prepare-data failure with code 2106002 and neither message nor cause, built by its one
 * no-argument constructor.
 */
package com.dornemex.abi.preparedata.exception;

public class OutsideFilterExpireException extends SubjectPrepareDataException {

    private static final long serialVersionUID = 8174046083936556254L;

    public OutsideFilterExpireException() {
        super(ErrorCode.OUTSIDE_FILTER_EXPIRE_EXCEPTION);
    }

}
