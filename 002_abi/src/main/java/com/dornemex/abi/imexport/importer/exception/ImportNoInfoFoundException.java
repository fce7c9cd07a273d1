/*
 * Import error for content that cannot be found, using error id 9002009 with or without a message.
 */
package com.dornemex.abi.imexport.importer.exception;

/**
 * 导入内容未找到的异常
 * 
 */
public class ImportNoInfoFoundException extends ImportException {
    private static final long serialVersionUID = 2653105796022542170L;

    public ImportNoInfoFoundException(String message) {
        super(message, 9002009);
    }

    public ImportNoInfoFoundException() {
        super(9002009);
    }
}
