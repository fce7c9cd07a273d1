/*
 * Lets a FileNotFoundException pass through POI's HSSF event API as an HSSFUserException, keeping
 * it as the cause.
 */
package com.dornemex.abi.data.exception.file.hssf;

import java.io.FileNotFoundException;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

/**
 *  将{@link FileNotFoundException}包装为HSSFUserException
 * <p>
 * 
 */
public class FileNotFoundHSSFUserException extends HSSFUserException {
    private static final long serialVersionUID = 8266243959791154808L;

    public FileNotFoundHSSFUserException(FileNotFoundException ex) {
        // The original FileNotFoundException is passed up as the cause.
        super(ex);
    }
}
