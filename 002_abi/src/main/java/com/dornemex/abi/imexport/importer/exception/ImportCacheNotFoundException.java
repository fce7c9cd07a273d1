/*
 * Import error for a missing import cache entry, always using error id 9020001, with or without a
 * message.
 */
package com.dornemex.abi.imexport.importer.exception;

/**
 * 导入缓存未找到的异常
 * 
 */
public class ImportCacheNotFoundException extends ImportException {
    private static final long serialVersionUID = 2653105796022542170L;

    public ImportCacheNotFoundException(String message) {
        super(message, 9020001);
    }

    public ImportCacheNotFoundException() {
        super(9020001);
    }
}
