/*
 * Two-step write: take the stream, write to it, then close once, passing null to keep the file or
 * the failure to discard it.
 */
package com.dornemex.abi.filesystem.manager.api;

import com.dornemex.abi.filesystem.stream.ABIOutputStream;

import java.io.IOException;

/**
 * An open write of a file. close(null) keeps what was written; close with the exception that
 * broke the write removes the partly written file.
 */
public interface IFileWriter {

    ABIOutputStream getOutputStream() throws IOException;

    void close(Exception exception);
}
