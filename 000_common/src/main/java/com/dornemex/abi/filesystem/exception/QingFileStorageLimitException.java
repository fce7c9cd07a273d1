/*
 * An IOException subtype, so it passes through the IOException-throwing write paths and can still
 * be caught apart from other I/O failures.
 */
package com.dornemex.abi.filesystem.exception;

import java.io.IOException;

/**
 * Thrown while writing a file that grows beyond the allowed file size.
 */
public class QingFileStorageLimitException extends IOException {

    private static final long serialVersionUID = 4286153014376291187L;

    public QingFileStorageLimitException(String message) {
        super(message);
    }
}
