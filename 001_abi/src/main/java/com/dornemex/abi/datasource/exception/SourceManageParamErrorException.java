/*
 * Marks invalid input, such as an empty data source id, with code SOURCE_MANAGE_PARAMS_ERROR,
 * which is 3401001.
 */
package com.dornemex.abi.datasource.exception;

public class SourceManageParamErrorException extends SourceManageException {

    private static final long serialVersionUID = -6069292385173838294L;

    public SourceManageParamErrorException(String msg) {
        super(msg, SourceManageErrorCode.SOURCE_MANAGE_PARAMS_ERROR);
    }
}
