/*
 * Dashboard exception subtype whose one-argument form uses the given user name as the message and
 * fixes the code at 23771004.
 */
package com.dornemex.abi.dashboard.exception;

public class DashboardSpaceLockNotAcquiredException extends DashboardException {

    public DashboardSpaceLockNotAcquiredException(String message, int errorCode) {
        super(message, errorCode);
    }

    public DashboardSpaceLockNotAcquiredException(String userName) {
        this(userName, 23771004);
    }
}
