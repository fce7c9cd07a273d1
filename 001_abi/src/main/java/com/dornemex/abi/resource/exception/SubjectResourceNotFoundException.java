/*
 * Resource exception carrying RESOURCE_NOT_FOUND with no message or cause; isExpectedStatus always
 * returns true.
 */
package com.dornemex.abi.resource.exception;

public class SubjectResourceNotFoundException extends SubjectResourceManagementException {

    private static final long serialVersionUID = 5617390241783049152L;

    public SubjectResourceNotFoundException() {
        super(ErrorCode.RESOURCE_NOT_FOUND);
    }

    public boolean isExpectedStatus() {
        return true;
    }
}
