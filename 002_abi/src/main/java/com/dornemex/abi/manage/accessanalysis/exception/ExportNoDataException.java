/*
 * Exception for an export with no data: it passes code 801001 to the base class and returns true
 * from isExpectedStatus.
 */
package com.dornemex.abi.manage.accessanalysis.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

public class ExportNoDataException extends AbstractSystemException {
    public ExportNoDataException() {
        super(ErrorCode.export_no_data);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }

}
