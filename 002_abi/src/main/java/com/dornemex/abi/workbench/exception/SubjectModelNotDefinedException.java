/*
 * Carries only the NOT_DEFINED_SUBJECT_MODEL code. It has no message and no cause.
 */
package com.dornemex.abi.workbench.exception;

@SuppressWarnings("serial")
public class SubjectModelNotDefinedException extends AbstractWorkbenchException
{
    public SubjectModelNotDefinedException()
    {
        super(ErrorCode.NOT_DEFINED_SUBJECT_MODEL);
    }

}
