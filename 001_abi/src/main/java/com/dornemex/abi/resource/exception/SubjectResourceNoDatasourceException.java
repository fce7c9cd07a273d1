/*
 * Resource exception carrying RESOURCE_NO_DATASOURCE with no message or cause; its
 * isExpectedStatus always returns true.
 */
package com.dornemex.abi.resource.exception;

public class SubjectResourceNoDatasourceException extends SubjectResourceManagementException {

    private static final long serialVersionUID = 5617390241783049152L;

    public SubjectResourceNoDatasourceException() {
        super(ErrorCode.RESOURCE_NO_DATASOURCE);
    }

    public boolean isExpectedStatus() {
        return true;
    }
}
