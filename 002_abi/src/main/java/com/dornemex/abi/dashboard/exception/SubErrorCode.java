/*
 * Package-private integer sub-codes that the dashboard exceptions in this package pass to
 * DashboardException.
 */
package com.dornemex.abi.dashboard.exception;

class SubErrorCode {
    public static final int MODEL_BOOK_TEMPORARY_STORAGE = 903001;

    public static final int UNSUPPORTED_DSB_REF_SOURCE = 909001;
    
    public static final int NOT_SELECT_MAP = 909002;

}
