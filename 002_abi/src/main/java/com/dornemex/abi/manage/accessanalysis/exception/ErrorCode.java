/*
 * Holds error code 801001, which ExportNoDataException passes to its base class.
 */
package com.dornemex.abi.manage.accessanalysis.exception;

class ErrorCode {

    //无数据
    public static final int export_no_data = 801001;
}
