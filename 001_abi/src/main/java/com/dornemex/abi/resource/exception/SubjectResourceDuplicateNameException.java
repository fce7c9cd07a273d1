/*
 * Resource exception carrying RESOURCE_DUPLICATE_NAME with no message or cause; isExpectedStatus
 * always returns true.
 */
package com.dornemex.abi.resource.exception;

public class SubjectResourceDuplicateNameException extends SubjectResourceManagementException {
	
	private static final long serialVersionUID = 2948135764901823046L;
	
	public SubjectResourceDuplicateNameException() {
		super(ErrorCode.RESOURCE_DUPLICATE_NAME);
	}
    
	public boolean isExpectedStatus() {
		return true;
	}

}
