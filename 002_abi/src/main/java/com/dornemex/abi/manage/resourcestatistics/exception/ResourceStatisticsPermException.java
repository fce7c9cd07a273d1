/*
 * Signals a missing resource statistics permission by passing NO_RESOURCE_STATISTICS_PERM to the
 * DBManageException constructor.
 */
package com.dornemex.abi.manage.resourcestatistics.exception;

import com.dornemex.abi.dbmanage.exception.DBManageException;

public class ResourceStatisticsPermException extends DBManageException {

    public ResourceStatisticsPermException() {
        super(ErrorCode.NO_RESOURCE_STATISTICS_PERM);
    }

}
