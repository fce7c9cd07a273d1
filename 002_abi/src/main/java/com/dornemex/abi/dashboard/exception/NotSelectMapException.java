/*
 * Dashboard exception with no arguments that always carries the sub-code NOT_SELECT_MAP (909002).
 */
package com.dornemex.abi.dashboard.exception;

public class NotSelectMapException extends DashboardException {
    private static final long serialVersionUID = 2368032160605945906L;

    public NotSelectMapException() {
        super(SubErrorCode.NOT_SELECT_MAP);
    }

}
