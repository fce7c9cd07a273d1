/*
 * Signals a missing dashboard, carrying error code DASHBOARD_NOT_FOUND and no message.
 */
package com.dornemex.abi.manage.exception;

public class DashboardNotFoundException extends ThemeManagementException {
    
    public DashboardNotFoundException() {
        super(ErrorCode.DASHBOARD_NOT_FOUND);
    }
    
}
