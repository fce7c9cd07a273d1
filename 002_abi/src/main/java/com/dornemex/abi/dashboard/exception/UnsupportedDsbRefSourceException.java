/*
 * Dashboard exception with no arguments that always carries the sub-code
 * UNSUPPORTED_DSB_REF_SOURCE (909001) and no custom message.
 */
package com.dornemex.abi.dashboard.exception;

public class UnsupportedDsbRefSourceException extends DashboardException {
    private static final long serialVersionUID = 7036573362945765743L;

    public UnsupportedDsbRefSourceException() {
        super(SubErrorCode.UNSUPPORTED_DSB_REF_SOURCE);
    }

}
